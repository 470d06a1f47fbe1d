/*
 * Text view that applies the product-sans asset font unless the locale language contains "ru".
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 字体为product-sans.ttf（俄语环境除外）
 */
public class CustomTextView extends TextView {
	/**
	 * Shared cache of the loaded font, also filled and read by CustomButton, so the asset is read
	 * once and reused by every such view.
	 */
	public static Typeface fontTypeface =null;

	public CustomTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	
	public void init(Context context){
		if (!getResources().getConfiguration().locale.getLanguage().contains("ru")) {
			if (fontTypeface == null) {
				fontTypeface = Typeface
						.createFromAsset(context.getAssets(),
								"product-sans.ttf");
			}
			this.setTypeface(fontTypeface);
		}
	}
	
}
