/*
 * Cloud storage actions for the RIS screen: create a file, open one by id, offer a choice, and
 * notify a listener when an action finishes.
 */
package com.selvonix.ace8android.feature.ris;

public interface CloudService {

    void openCreatePredefined();
    void openExisting();

    public void create();

    public void create(String fileName);

    public void open(String id, final OpenFileCallback callback);

    public void openCreate(String fileName);

    public void showOpenOrCreate();

    public void setOnActionFinishedListener(OnActionFinishedListener onActionFinishedListener);
}
