/*
 * Builds the Buttons, TextViews, EditTexts and CheckBoxes of dialogs, each passed through style,
 * which sets the text, a pixel text size and equal padding on all sides. The size and padding are
 * computed once, in the constructor, from the screen dimensions Notifier holds.
 */
package com.jalbevex.treememo;

import android.text.InputType;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Makes the plain views the dialogs hold, all with the same text size and padding.
 */
public class ViewFactory {

	AppContext context;
	float textSize;
	int padding;

	public ViewFactory(AppContext ctx) {
		context = ctx;
		Notifier n = Notifier.getInstance();
		// Text size follows screen height and padding follows screen width, so both scale with the
		// device. A later change of screen size is not picked up.
		textSize = n.percentOf(n.screenHeight, 2);
		padding = n.percentOf(n.screenWidth, 2);
	}

	public Button createButton(String text) {
		Button b = style(new Button(context), text);
		// Keeps the label exactly as given instead of the theme's capitals.
		b.setAllCaps(false);
		return b;
	}

	public TextView createTextView(String text) {
		return style(new TextView(context), text);
	}

	/** mask is a Linkify mask. */
	public TextView createTextView(String text, int mask) {
		TextView tv = createTextView(text);
		Linkify.addLinks(tv, mask);
		return tv;
	}

	public TextView createTextView(boolean selectable, String text) {
		TextView tv = createTextView(text);
		tv.setTextIsSelectable(selectable);
		return tv;
	}

	/** An empty multi-line field showing hint. */
	public EditText createEditText(String hint) {
		// The text is empty so that only the hint shows until the user types.
		EditText et = style(new EditText(context), "");
		et.setHint(hint);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		return et;
	}

	public CheckBox createCheckBox(String text) {
		return style(new CheckBox(context), text);
	}

	<V extends TextView> V style(V v, String text) {
		v.setText(text == null ? "" : text);
		// textSize is already in pixels, so COMPLEX_UNIT_PX stops any further scaling.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		v.setPadding(padding, padding, padding, padding);
		return v;
	}
}
