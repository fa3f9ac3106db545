/*
 * Provides shared state and helpers for actions that add uploaded or pasted content to a review.
 * Upload form fields are held as action parameters. The user's profile is loaded lazily and
 * supplies sticky defaults for upload type, method and charset, which updateProfile writes back.
 * findCharset resolves the charset of a submission. getUploadDOs orders the review's uploaded
 * revisions so that each one is followed by the revision it diffs against.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.UploadSource;
import com.evbevex.crucible.view.UploadDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Resource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * This base class is shared between add patch and add other file actions and holds common functionality.
 */
public abstract class AddUploadBaseAction extends EditRevisionsAction
{
    private File upload;
    private String uploadFileName;
    private String uploadText;
    private String uploadContentType;
    private String charset;
    private List<UploadDO> uploadDOs;
    private UserProfile userProfile;

    @Resource private UserProfileManager userProfileManager;

    public UserProfileManager getUserProfileManager()
    {
        return userProfileManager;
    }

    /**
     * Loads the profile once per action instance and caches it. If the lookup throws DbException,
     * the default profile is cached instead, so later calls do not retry the database.
     */
    public UserProfile getUserProfile()
    {
        if (userProfile == null)
        {
            try
            {
                userProfile = getUserProfileManager().getProfile(getCurrentUser().getUsername());
            }
            catch (DbException e)
            {
                Logs.APP_LOG.warn("Could not save preferences for user: " + getCurrentUser().getUsername());
                userProfile = getUserProfileManager().getDefaultProfile();
            }
        }

        return userProfile;
    }

    /**
     * These sticky flags read values that updateProfile stores, so the form can preselect what the
     * user chose last time.
     */
    public boolean isStickyPatch()
    {
        return "patch".equals(getUserProfile().getUploadType());
    }

    public boolean isStickyFile()
    {
        return "file".equals(getUserProfile().getUploadMethod());
    }

    /**
     * A null or empty stored charset falls back to the platform default.
     */
    public String getStickyCharset()
    {
        String stickyCharset = getUserProfile().getUploadCharset();
        return StringUtil.nullOrEmpty(stickyCharset) ? getDefaultCharset() : stickyCharset;
    }

    // action parameter
    public File getUpload()
    {
        return upload;
    }

    public void setUpload(File upload)
    {
        this.upload = upload;
    }

    // action parameter
    public String getUploadFileName()
    {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName)
    {
        this.uploadFileName = uploadFileName;
    }

    // action parameter
    public String getUploadText()
    {
        return uploadText;
    }

    public void setUploadText(String uploadText)
    {
        this.uploadText = uploadText;
    }

    // action parameter
    public String getUploadContentType()
    {
        // without an uploaded file or with an empty content type, default to text/plain
        if (upload == null || StringUtil.nullOrEmpty(uploadContentType))
        {
            // Pasted text therefore always reports text/plain, which has no charset parameter, so
            // findCharset ends at the platform default unless the form set a charset.
            return "text/plain";
        }

        return uploadContentType;
    }

    public void setUploadContentType(String uploadContentType)
    {
        this.uploadContentType = uploadContentType;
    }

    // action parameter
    public String getCharset()
    {
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    /**
     * Re-reads the profile rather than using the cached one, then stores the method and charset. A
     * DbException only logs a warning, so the upload itself continues.
     */
    protected void updateProfile(String method, String charset)
    {
        try
        {
            UserProfile profile = getUserProfileManager().getProfile(getCurrentUser().getUsername());
            profile.setUploadMethod(method);
            profile.setUploadCharset(charset);
            getUserProfileManager().setProfile(getCurrentUser().getUsername(), profile);
        }
        catch (DbException e)
        {
            Logs.APP_LOG.warn("Could not save preferences for user: " + getCurrentUser().getUsername());
        }
    }

    public boolean isPatchExists()
    {
        return !getPatches().isEmpty();
    }

    /**
     * Determines the charset of the upload. The action form's charset takes precedence, then the
     * charset parameter of the content type, and finally the platform default charset.
     *
     * @return charset
     */
    protected String findCharset()
    {
        // Any non-null form value wins, including an empty string.
        if (getCharset() != null)
        {
            return getCharset();
        }

        String charset;
        try
        {
            // For example, "text/x-diff; charset=UTF-8" yields "UTF-8". A type without a charset
            // parameter yields null, and a malformed one throws ParseException; both fall through
            // to the platform default.
            charset = getCharsetFromContentType(getUploadContentType());
        }
        catch (ParseException e)
        {
            Logs.APP_LOG.debug("Parse Exception", e);
            charset = null;
        }

        if (charset == null)
        {
            charset = Charset.defaultCharset().name();
        }

        return charset;
    }

    /**
     * Uses javax.mail's ContentType class to parse the content type
     *
     * @param contentType the content type to parse
     * @return the charset value or null
     * @throws ParseException for illegal field content
     */
    private String getCharsetFromContentType(String contentType) throws ParseException
    {
        ContentType type = new ContentType(contentType);
        return type.getParameter("charset");
    }

    public Collection<String> getAvailableCharsets()
    {
        return Charset.availableCharsets().keySet();
    }

    public String getDefaultCharset()
    {
        return Charset.defaultCharset().name();
    }

    /**
     * Quotes each id for embedding in a list of script strings; for example, patch 12 becomes
     * 'PATCH:12'.
     */
    public List<String> getIdsToRemove()
    {
        List<String> result = new ArrayList<String>();
        final List<Patch> patches = getPatches();
        for (Patch patch : patches)
        {
            result.add("'PATCH:" + patch.getId() + "'");
        }
        return result;
    }

    /**
     * We need to display uploaded files in the correct order - for diffs and annotations to work properly.
     *
     * @return List of UploadDOs
     */
    public List<UploadDO> getUploadDOs()
    {
        // Built once and cached. Upload revisions are sorted, then consumed from the front so that
        // each pending revision is followed by its diff ancestor when that ancestor is also
        // pending.
        if (uploadDOs == null)
        {
            final String sourceName = "UPLOAD:" + getReview().getId();
            final UploadSource source = (UploadSource) sourceFactory.getSource(sourceName, getPrincipal());

            uploadDOs = new ArrayList<UploadDO>();
            final List<CrucibleRevision> uploadFiles = getUploadFiles();
            // Sorts by path, then by id when paths are equal. getUploadFiles must return a mutable
            // list, because it is sorted and has items removed below.
            Collections.sort(uploadFiles, new Comparator<CrucibleRevision>()
            {
                public int compare(CrucibleRevision left, CrucibleRevision right)
                {
                    if (!left.getPath().equals(right.getPath()))
                    {
                        return left.getPath().compareTo(right.getPath());
                    }

                    return left.getId().compareTo(right.getId());
                }
            });

            // Collects every revision of the review's file entries that come from this review's
            // upload source, so the loop can tell which uploads are already in the review.
            final List<CrucibleRevision> allUploadRevisionsInReview = new ArrayList<CrucibleRevision>();
            for (FileRevisionExtraInfo frx : getReview().getFrxs())
            {
                if (frx.getFileRevision().getSourceName().equals(sourceName))
                {
                    for (FRXRevision revision : frx.getFrxRevisions())
                    {
                        allUploadRevisionsInReview.add(revision.getRevision());
                    }
                }
            }
            // Example: sorted uploads are [x (path a, id 4), y (path b, id 2)], neither is in the
            // review, and x's cached diff key resolves to y. Then x is added, y is added right
            // after it and removed, and the loop ends without visiting y again.
            while (uploadFiles.size() > 0)
            {
                final CrucibleRevision cruRev = uploadFiles.get(0);
                uploadFiles.remove(cruRev);
                if (allUploadRevisionsInReview.contains(cruRev))
                {
                    // if the upload rev is already in the review, dont show it with collapse button
                    uploadDOs.add(new UploadDO(cruRev, true));
                }
                else
                {
                    final RevInfoKey diffRevKey = contentManager.getDiffRevKeyFromCache(cruRev);
                    CrucibleRevision ancestorRev = diffRevKey == null ? null : contentManager.getCrucibleRevision(source, diffRevKey);

                    uploadDOs.add(new UploadDO(cruRev, false));

                    // The ancestor is pulled forward only while it is still pending; one already
                    // consumed earlier in the loop is not added twice.
                    if (ancestorRev != null && uploadFiles.contains(ancestorRev))
                    {
                        uploadDOs.add(new UploadDO(ancestorRev, false));
                        uploadFiles.remove(ancestorRev);
                    }
                }
            }
        }
        return uploadDOs;
    }

    public Collection getFrxs()
    {
        return getReview().getFrxs();
    }

    public boolean isUploadExists()
    {
        return !getUploadFiles().isEmpty();
    }

    public void setContentManager(ContentManager contentManager)
    {
        this.contentManager = contentManager;
    }
}
