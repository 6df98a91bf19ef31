/*
 * Receives the Drive metadata list that a file search produces.
 */
package com.selvonix.ace8android.feature.ris;

import com.google.android.gms.drive.Metadata;

import java.util.List;

public interface FindFileCallback {
    void finished(List<Metadata> results);
}
