/*
 * Stand-in for androidx.appcompat's AlertDialog: the framework's android.app.AlertDialog, built
 * by a Builder that collects the title, message, view, buttons and item lists and applies them to
 * the framework dialog. Item lists are a ListView of the framework's select_dialog rows, set as
 * the dialog's view and returned by getListView.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

    /** The item list the Builder made, or null. */
    private ListView list;

    AlertDialog(Context context) {
        super(context, 0);
    }

    @Override
    public ListView getListView() {
        return list != null ? list : super.getListView();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText, negativeText, neutralText;
        private DialogInterface.OnClickListener positive, negative, neutral;
        private CharSequence[] items;
        private int choiceMode = ListView.CHOICE_MODE_NONE;
        private int checkedItem = -1;
        private boolean[] checkedItems;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnMultiChoiceClickListener multiListener;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            positiveText = text;
            positive = l;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener l) {
            return setPositiveButton(context.getText(textId), l);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            negativeText = text;
            negative = l;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener l) {
            return setNegativeButton(context.getText(textId), l);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) {
            neutralText = text;
            neutral = l;
            return this;
        }

        /** A tap on an item calls l with its index, then closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) {
            this.items = items;
            choiceMode = ListView.CHOICE_MODE_NONE;
            itemListener = l;
            return this;
        }

        /** Radio rows; a tap checks the row and calls l, and the dialog stays open. */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                            DialogInterface.OnClickListener l) {
            this.items = items;
            choiceMode = ListView.CHOICE_MODE_SINGLE;
            this.checkedItem = checkedItem;
            itemListener = l;
            return this;
        }

        /** Check rows; a tap toggles the row, writes checkedItems and calls l. */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                           DialogInterface.OnMultiChoiceClickListener l) {
            this.items = items;
            choiceMode = ListView.CHOICE_MODE_MULTIPLE;
            this.checkedItems = checkedItems;
            multiListener = l;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) {
            onCancel = l;
            return this;
        }

        public AlertDialog create() {
            AlertDialog d = new AlertDialog(context);
            if (title != null) d.setTitle(title);
            if (message != null) d.setMessage(message);
            // With items, the list takes the custom-view slot, so a view from setView is dropped
            // and the list shows beside any message. androidx's AlertDialog shows a set view and
            // hides the items when a message is set.
            if (items != null) {
                d.list = itemList(d);
                d.setView(d.list);
            } else if (view != null) {
                d.setView(view);
            }
            // The framework hides a button whose text is empty.
            if (positiveText != null || positive != null) {
                d.setButton(BUTTON_POSITIVE, positiveText, positive);
            }
            if (negativeText != null || negative != null) {
                d.setButton(BUTTON_NEGATIVE, negativeText, negative);
            }
            if (neutralText != null || neutral != null) {
                d.setButton(BUTTON_NEUTRAL, neutralText, neutral);
            }
            d.setCancelable(cancelable);
            d.setOnCancelListener(onCancel);
            return d;
        }

        public AlertDialog show() {
            AlertDialog d = create();
            d.show();
            return d;
        }

        private ListView itemList(AlertDialog d) {
            Context c = d.getContext();
            ListView lv = new ListView(c);
            int row = choiceMode == ListView.CHOICE_MODE_MULTIPLE
                    ? android.R.layout.select_dialog_multichoice
                    : choiceMode == ListView.CHOICE_MODE_SINGLE
                    ? android.R.layout.select_dialog_singlechoice
                    : android.R.layout.select_dialog_item;
            lv.setAdapter(new ArrayAdapter<>(c, row, android.R.id.text1, items));
            lv.setChoiceMode(choiceMode);
            if (choiceMode == ListView.CHOICE_MODE_SINGLE && checkedItem >= 0) {
                lv.setItemChecked(checkedItem, true);
            }
            if (choiceMode == ListView.CHOICE_MODE_MULTIPLE && checkedItems != null) {
                for (int i = 0; i < checkedItems.length; i++) lv.setItemChecked(i, checkedItems[i]);
            }
            lv.setOnItemClickListener((parent, v, position, id) -> {
                if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                    boolean on = lv.isItemChecked(position);
                    if (checkedItems != null) checkedItems[position] = on;
                    if (multiListener != null) multiListener.onClick(d, position, on);
                    return;
                }
                if (itemListener != null) itemListener.onClick(d, position);
                if (choiceMode == ListView.CHOICE_MODE_NONE) d.dismiss();
            });
            return lv;
        }
    }
}
