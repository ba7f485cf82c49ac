/*
 * Shows a question with two tappable answer labels as a card row. The constructor fixes the layout
 * and turns off swiping and checking. The setters only store the answer texts and callbacks.
 * setupInnerViewElements then applies the theme background and typeface, copies the stored text
 * into the views, and passes taps on to whichever callback is set when the tap happens.
 */
package com.solnerio.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnerio.theme.ThemeManager;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

public class YesNoQuestionCard extends Card {
	String question;
	String positiveAnswer;
	String negativeAnswer;

	OnChoiceClickListener onPositiveClickListener;
	OnChoiceClickListener onNegativeClickListener;

	public interface OnChoiceClickListener {
		void onClick(View view);
	}

	/**
	 * The question is fixed at construction, and the row cannot be swiped away or checked.
	 */
	public YesNoQuestionCard(Context context, String question) {
		super(context, R.layout.new_yes_no_question_card_row);
		this.question = question;
		setSwipeable(false);
		setCheckable(false);
	}

	public void setOnPositiveClickListener(OnChoiceClickListener listener) {
		onPositiveClickListener = listener;
	}

	public void setOnNegativeClickListener(OnChoiceClickListener listener) {
		onNegativeClickListener = listener;
	}

	/**
	 * Only stored here; the view reads it during setupInnerViewElements, so set the text before
	 * the card is drawn.
	 */
	public void setPositiveText(String text) {
		positiveAnswer = text;
	}

	public void setNegativeText(String text) {
		negativeAnswer = text;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		if (view != null) {
			// The background is looked up from the current theme on every setup, so a theme change
			// appears once the row is rebuilt.
			view.findViewById(R.id.question_card_container).setBackgroundResource(
					ThemeManager.getCurrentTheme(getContext()).getCardBackgroundResource());

			TextView questionView = (TextView) view.findViewById(R.id.question);
			TextView positiveView = (TextView) view.findViewById(R.id.positive);
			TextView negativeView = (TextView) view.findViewById(R.id.negative);
			TextUtil.setRobotoRegular(questionView);
			TextUtil.setRobotoRegular(positiveView);
			TextUtil.setRobotoRegular(negativeView);

			questionView.setText(question);
			positiveView.setText(positiveAnswer);
			negativeView.setText(negativeAnswer);

			positiveView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The field is read at tap time, not at bind time, so a listener set after
					// display still works; with none set, the tap does nothing.
					if (onPositiveClickListener != null) {
						onPositiveClickListener.onClick(view);
					}
				}
			});

			negativeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (onNegativeClickListener != null) {
						onNegativeClickListener.onClick(view);
					}
				}
			});
		}
	}
}
