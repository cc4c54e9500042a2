package com.lorvalio.poin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose letters fill with their colour like rising water: below a moving wave the
 * text has its full colour, above it a faint one. Titanic animates waveLevel and waveOffset.
 */
public class TitanicTextView extends TextView {

	private BitmapShader shader;
	private final Matrix shaderMatrix = new Matrix();
	private int waveHeight;
	// 0: the water is below the text, 1: the text is full
	private float waveLevel = 0f;
	// horizontal shift of the wave, in wave lengths
	private float waveOffset = 0f;

	public TitanicTextView(Context context) {
		this(context, null);
	}

	public TitanicTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitanicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWaveLevel(float waveLevel) {
		this.waveLevel = waveLevel;
		invalidate();
	}

	public void setWaveOffset(float waveOffset) {
		this.waveOffset = waveOffset;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		createShader();
	}

	/** One wave length of water: faint colour above a sine line, full colour below it. */
	private void createShader() {
		int waveLength = (int) getTextSize() * 2;
		waveHeight = Math.max(4, (int) getTextSize() / 4);
		if (waveLength <= 0) {
			return;
		}
		int color = getCurrentTextColor();
		Bitmap bitmap = Bitmap.createBitmap(waveLength, waveHeight * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color)));
		Path wave = new Path();
		wave.moveTo(0, waveHeight * 2);
		for (int x = 0; x <= waveLength; x++) {
			double y = waveHeight + waveHeight / 2f * Math.sin(2 * Math.PI * x / waveLength);
			wave.lineTo(x, (float) y);
		}
		wave.lineTo(waveLength, waveHeight * 2);
		wave.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawPath(wave, paint);
		// rows above and below the bitmap repeat its top (faint) and bottom (full) rows
		shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shader == null) {
			super.onDraw(canvas);
			return;
		}
		float waveLength = getTextSize() * 2;
		// the wave line moves from the bottom of the view (level 0) to above its top (level 1)
		float top = getHeight() - waveHeight - waveLevel * (getHeight() + waveHeight * 2);
		shaderMatrix.setTranslate(waveOffset * waveLength, top);
		shader.setLocalMatrix(shaderMatrix);
		getPaint().setShader(shader);
		super.onDraw(canvas);
		getPaint().setShader(null);
	}
}
