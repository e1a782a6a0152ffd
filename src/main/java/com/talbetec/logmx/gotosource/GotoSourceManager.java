/*
 * What the listener asks of the IDE: open a source location, or send back its text.
 */
package com.talbetec.logmx.gotosource;

import com.talbetec.logmx.gotosource.business.SourceLocation;
import com.talbetec.logmx.gotosource.business.SourcePreview;

/**
 * Opens or previews source locations in the IDE
 */
public interface GotoSourceManager
{

    /** Opens the source location in an editor */
    void goToSourceLocation(SourceLocation pSrcLocation);

    /** Returns the source text at the source location */
    SourcePreview previewSourceLocation(SourceLocation pSrcLocation);

}
