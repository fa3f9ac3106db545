/*
 * Links review identifiers such as "CR-42" in highlighted text to their review pages, but only
 * when a review with that identifier exists. generateRegions hands each input to a
 * SyntaxDefinition built by getDef, which holds one regex rule over the known project codes. The
 * definition is rebuilt only when the list of codes changes; otherwise the cached one is reused.
 * The codes come from CrucibleFilter when it has a context, and otherwise from the project
 * manager's current and historical keys.
 */
package com.atlassian.crucible.fisheye;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.syntax.InputState;
import com.evbevex.fisheye.syntax.MatchAction;
import com.evbevex.fisheye.syntax.MatchPredicate;
import com.evbevex.fisheye.syntax.MatchRule;
import com.evbevex.fisheye.syntax.RegexpMatchRule;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionGenerator;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CrucibleProjectHighlighter extends SyntaxDefinition {
    /**
     * These two fields are read and written together inside synchronized(this) in getDef, and a
     * null list forces the first build.
     */
    private List<String> cachedProjectCodes = null;
    private SyntaxDefinition cachedDef = null;
    private final ProjectManager projectManager;
    private ReviewManager reviewManager;
    private final RootConfig rootConfig;

    @Autowired
    public CrucibleProjectHighlighter(ProjectManager projectManager, ReviewManager reviewManager, RootConfig rootConfig) {
        super("Crucible Linker");
        this.reviewManager = reviewManager;
        this.projectManager = projectManager;
        this.rootConfig = rootConfig;
    }

    @Override
    public void generateRegions(InputState input, RegionList outputRegions) {
        getDef().generateRegions(input, outputRegions);
    }

    private SyntaxDefinition getDef() {
        List<String> codes;
        if (CrucibleFilter.hasContext()) {
            codes = CrucibleFilter.getAllProjectCodes();
        } else {
            codes = getAllProjectKeys();
        }

        synchronized (this) {
            // List.equals compares elements in order, so the same codes in a different order also
            // cause a rebuild.
            if (cachedProjectCodes == null || !cachedProjectCodes.equals(codes)) {
                SyntaxDefinition syntaxDefinition = new SyntaxDefinition("CrucibleProjectHighlighterDef");

                StringBuilder projectKeysRegex = new StringBuilder();

                // With no codes the pattern falls back to "CR"; an empty group "()" would let a
                // bare "-42" match.
                if (codes.isEmpty()) {
                    projectKeysRegex.append("CR");
                } else {
                    String sep = "";
                    for (String code : codes) {
                        projectKeysRegex.append(sep);
                        // Pattern.quote keeps regex characters in a key literal, so codes [CR,
                        // FOO] give (\QCR\E|\QFOO\E).
                        projectKeysRegex.append(Pattern.quote(code));
                        sep = "|";
                    }
                }

                MatchRule mr = new RegexpMatchRule("(" + projectKeysRegex.toString() + ")-\\d{1,9}");
                mr.setPredicate(new MatchPredicate() {
                    public boolean checkMatch(InputState state, Map<String, Region> matchRegions) {
                        // Group "0" is the whole match, so the check asks for a review named
                        // exactly, for example, "CR-42", and a number with no review stays
                        // unlinked.
                        Region region = matchRegions.get("0");

                        return region != null && reviewManager.reviewExists(state.getSubSequence(region).toString());
                    }
                });
                syntaxDefinition.addMatchRule(mr);
                MatchAction matchAction = new MatchAction();
                mr.setAction(matchAction);

                RegionGenerator regionGenerator = new RegionGenerator();
                matchAction.addRegionGenerator(regionGenerator);
                // ${0} stands for the matched text, so "CR-42" links to the site URL followed by
                // "/cru/CR-42".
                regionGenerator.setProperty("href", rootConfig.getSiteURL() + "/cru/${0}");
                regionGenerator.setProperty("type", "crulink");
                regionGenerator.setProperty("crulink", "${0}");

                cachedProjectCodes = codes;
                cachedDef = syntaxDefinition;
            }
        }
        return cachedDef;
    }

    private List<String> getAllProjectKeys() {
        return projectManager.getAllCurrentAndHistoricalProjectKeys();
    }
}
