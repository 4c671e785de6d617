/*
 * Forwards a list item click, with the adapter view, row view, position and row id, to a static
 * MainActivity handler, together with the list captured at construction.
 */
package com.belnetix.campus;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public final /* synthetic */ class MainActivityItemClickListener implements AdapterView.OnItemClickListener {
    public final /* synthetic */ List items;

    public /* synthetic */ MainActivityItemClickListener(ArrayList arrayList) {
        // Stores the reference rather than a copy, so items added to the list later are visible to
        // the handler.
        this.items = arrayList;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        MainActivity.$r8$lambda$pRwDqOEI2i5uNzXMCB0lCgbJX20(this.items, adapterView, view, i, j);
    }
}
