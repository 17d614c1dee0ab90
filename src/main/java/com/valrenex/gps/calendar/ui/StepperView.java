/*
 * A counter input: a label, a non-negative whole number shown as text, and plus and minus buttons
 * that change it by one. initialize sets the label, key and starting value, falling back to 0 for
 * text not made only of digits; StatsCollector then reads the key and shown text through
 * getStatsKey and getStats.
 */
package com.valrenex.gps.calendar.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenex.gps.library.R;

import org.apache.commons.lang3.StringUtils;

public class StepperView extends LinearLayout
		implements StatsInput {
	
	/**
	 * Shown for a missing or non-digit value and when subtracting would go below zero.
	 */
	private static final String NO_STATS_TEXT = "0";
	
	private String statsKey;
	private TextView statsLabel;
	private TextView statsValue;
	private ImageButton addBtn;
	private ImageButton subtractBtn;
	
	public StepperView(Context context) {
		super(context);
		this.initUI(context, false);
	}
	
	public StepperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initUI(context, false);
	}
	
	public StepperView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initUI(context, false);
	}
	
	/**
	 * Add child indent
	 */
	public StepperView(Context context, boolean indented) {
		super(context);
		this.initUI(context, indented);
	}
	
	private void initUI(Context context, boolean indented) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_stepper, this, true);
		
		statsLabel = (TextView) findViewById(R.id.statsLabel);
		statsValue = (TextView) findViewById(R.id.statsValue);
		
		addBtn = (ImageButton) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increment(1);
			}
		});
		
		subtractBtn = (ImageButton) findViewById(R.id.subtractBtn);
		subtractBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decrement(1);
			}
		});
		
		// LayoutTransition animates child changes, such as the buttons becoming visible, and needs
		// API 11 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Make the widget listen to layout change
			this.setLayoutTransition(new LayoutTransition());
		}
		
		// Set child indent
		if (indented) {
			int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
			this.setPadding(padding, 0, 0, 0);
			statsLabel.setTextColor(this.getResources().getColor(R.color.gray));
		}
	}

	@Override
	public void initialize(String label, String statsKey, Object val) {
		statsLabel.setText(label);
		this.statsKey = statsKey;
		
		String valStr = (val != null)? val.toString() : null;
		// isNumeric accepts only digits and is false for null and empty text, so 12 shows 12 while
		// -3, 2.5 or abc show 0.
		if (StringUtils.isNumeric(valStr)) {
			statsValue.setText(valStr);
		} else {
			statsValue.setText(NO_STATS_TEXT);
		}
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public String getLabel() {
		return statsLabel.getText().toString();
	}
	
	@Override
	public String getStatsKey() {
		return statsKey;
	}
	
	@Override
	public void toggleEditMode(boolean on) {
		// Only turning edit mode on is supported; it shows both buttons.
		if (!on) {
			throw new UnsupportedOperationException("Not yet implemented");
		}
		addBtn.setVisibility(View.VISIBLE);
		subtractBtn.setVisibility(View.VISIBLE);
	}
	
	public void increment(int value) {
		int intVal = Integer.parseInt(statsValue.getText().toString());
		statsValue.setText(String.valueOf(intVal + value));
	}
	
	public void decrement(int value) {
		int intVal = Integer.parseInt(statsValue.getText().toString());
		int newValue = intVal - value;
		// Clamps at zero: 1 minus 1 shows 0, and 0 minus 1 also shows 0 rather than -1.
		if (newValue >= 0) {
			statsValue.setText(String.valueOf(newValue));
		} else {
			statsValue.setText(NO_STATS_TEXT);
		}
	}

	@Override
	public Object getStats() {
		// The count comes back as text, so collected stats hold a string such as 5, not a number.
		return statsValue.getText().toString();
	}
}
