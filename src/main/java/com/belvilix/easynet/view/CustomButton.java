/*
 * Button that uses the product-sans asset font unless the locale language contains "ru", loading
 * it only while the shared CustomTextView.fontTypeface is still null.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context){
		
		if (!getResources().getConfiguration().locale.getLanguage().contains("ru")) {
			if (CustomTextView.fontTypeface == null) {
				CustomTextView.fontTypeface = Typeface
						.createFromAsset(context.getAssets(),
								"product-sans.ttf");
			}
			this.setTypeface(CustomTextView.fontTypeface);
		}
	}
	
}
