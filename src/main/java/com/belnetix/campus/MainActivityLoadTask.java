/*
 * A Runnable that bundles ten values for one static MainActivity handler and passes them in a
 * fixed order when run. The values are the activity, an EditText, three lists, two SchoolProfile
 * values, an AlertDialog array, a SchoolDirectory and an ArrayAdapter. It holds no logic of its
 * own, and all behaviour lives in the handler.
 */
package com.belnetix.campus;

import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.SchoolDirectory;
import com.belnetix.campus.data.SchoolProfile;

import java.util.ArrayList;
import java.util.List;

public final /* synthetic */ class MainActivityLoadTask implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ ArrayAdapter adapter;
    /**
     * The array itself is shared, so the handler sees whatever element other code stored into it
     * after this task was built.
     */
    public final /* synthetic */ AlertDialog[] dialogs;
    public final /* synthetic */ SchoolProfile otherProfile;
    public final /* synthetic */ SchoolDirectory directory;
    public final /* synthetic */ SchoolProfile profile;
    public final /* synthetic */ List secondList;
    public final /* synthetic */ List thirdList;
    public final /* synthetic */ EditText text;
    public final /* synthetic */ List list;

    /**
     * Parameter order differs from field declaration order. run passes the values in this
     * constructor order, so reordering either the constructor or the handler's signature requires
     * updating the call in run.
     */
    public /* synthetic */ MainActivityLoadTask(MainActivity mainActivity, EditText editText, ArrayList arrayList, ArrayList arrayList2, List list, SchoolProfile schoolProfile, AlertDialog[] alertDialogArr, SchoolProfile schoolProfile2, SchoolDirectory schoolDirectory, ArrayAdapter arrayAdapter) {
        this.activity = mainActivity;
        this.text = editText;
        this.list = arrayList;
        this.secondList = arrayList2;
        this.thirdList = list;
        this.profile = schoolProfile;
        this.dialogs = alertDialogArr;
        this.otherProfile = schoolProfile2;
        this.directory = schoolDirectory;
        this.adapter = arrayAdapter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$opAcOz6F8x0m5nsajYIqjUkfZrM(this.activity, this.text, this.list, this.secondList, this.thirdList, this.profile, this.dialogs, this.otherProfile, this.directory, this.adapter);
    }
}
