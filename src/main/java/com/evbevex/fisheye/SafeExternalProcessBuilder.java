package com.evbevex.fisheye;

import com.atlassian.utils.process.ExternalProcessBuilder;

/**
 * Builds external processes that run their command exactly as given: the arguments are never
 * re-quoted or passed through a shell on Windows, so a repository path or URL cannot smuggle in
 * extra commands.
 */
public class SafeExternalProcessBuilder extends ExternalProcessBuilder {

    public SafeExternalProcessBuilder() {
        suppressSpecialWindowsBehaviour(true);
    }
}
