/*
 * Stand-in for AndroidX's alert dialog and its builder, which no reachable registry serves: a
 * platform Dialog showing the title, message, view, item list and the buttons of its DialogParams
 * that have text.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.obd.bluetooth.ConnectionHandler;

public final class ButtonDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    public final DialogParams params;
    public final Controller controller = new Controller();
    /** Relays a button's listener, then the dismissal, as the platform's alert dialog does. */
    public final ConnectionHandler buttonHandler;

    /** The dialog's buttons, built with the dialog, so they exist before it is shown. */
    public static final class Controller {
        public Button positiveButton;
        public Button neutralButton;
    }

    /** Collects what the dialog shows; create() builds it. */
    public static final class Builder {
        public final DialogParams params;

        public Builder(final Context context) {
            this.params = new DialogParams(context);
        }

        public Builder setTitle(final CharSequence title) {
            params.title = title;
            return this;
        }

        /** Builds the dialog from the parameters set so far. */
        public ButtonDialog create() {
            return new ButtonDialog(params.context, params);
        }
    }

    public ButtonDialog(final Context context, final DialogParams params) {
        super(context);
        this.params = params;
        this.buttonHandler = new ConnectionHandler(this);
        setCancelable(params.cancelable);
        if (params.onKeyListener != null) {
            setOnKeyListener(params.onKeyListener);
        }
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (params.title != null) {
            setTitle(params.title);
            // The app's NoActionBar theme leaves the dialog window without a title bar
            addText(content, android.R.id.title, params.title)
                    .setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
        }
        if (params.message != null) {
            addText(content, android.R.id.message, params.message);
        }
        if (params.view != null) {
            // The view, not the buttons, gives way when the content is taller than the screen
            content.addView(params.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (params.items != null) {
            final ListView listView = new ListView(context);
            listView.setId(android.R.id.list);
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, params.items));
            listView.setOnItemClickListener(this);
            content.addView(listView);
        }
        final LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setGravity(Gravity.END);
        controller.neutralButton = addButton(buttonBar, android.R.id.button3, params.neutralButtonText);
        controller.positiveButton = addButton(buttonBar, android.R.id.button1, params.positiveButtonText);
        content.addView(buttonBar);
        setContentView(content);
    }

    private static TextView addText(final LinearLayout content, final int id, final CharSequence text) {
        final TextView textView = new TextView(content.getContext());
        textView.setId(id);
        textView.setPadding(24, 16, 24, 16);
        textView.setText(text);
        content.addView(textView);
        return textView;
    }

    private Button addButton(final LinearLayout buttonBar, final int id, final CharSequence text) {
        final Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
        buttonBar.addView(button);
        return button;
    }

    @Override
    public void onClick(final View view) {
        final int which;
        final DialogInterface.OnClickListener listener;
        if (view == controller.positiveButton) {
            which = DialogInterface.BUTTON_POSITIVE;
            listener = params.positiveButtonListener;
        } else {
            which = DialogInterface.BUTTON_NEUTRAL;
            listener = params.neutralButtonListener;
        }
        if (listener != null) {
            buttonHandler.obtainMessage(which, listener).sendToTarget();
        }
        buttonHandler.obtainMessage(1, this).sendToTarget();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (params.itemListener != null) {
            params.itemListener.onClick(this, position);
        }
        dismiss();
    }
}
