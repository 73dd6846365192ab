/*
 * Draws a clickable button whose content is a bitmap plus a text label, laid out by hand in
 * onDraw. The view keeps an on/off pair of labels and bitmaps and its own enabled flag. Settings
 * come either from XML attributes through init or from the long code constructor. Sizes are stored
 * as percentages and become pixels only after onSizeChanged records the view size. Each draw picks
 * the label and bitmap for the current state, shrinks the image and splits or shrinks the text in
 * a bounded loop until entra_en_boton accepts the layout, then Draw paints the background, the
 * bitmap and the lines at positions set by the two gravity values.
 */
package com.zalnerio.tools.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.zalnerio.xscanpet.R;

import java.util.Vector;

public class LabeledImageButton extends Button {

	private static final float GESTURE_THRESHOLD_DIP = 16.0f;

	/**
	 * On and off texts; getLabel and onDraw choose between them by isOn, and onDraw falls back to
	 * label when labelOff is null.
	 */
	private String label;
	private String labelOff;
	/**
	 * Resource ids kept so onAttachedToWindow can decode the bitmaps again after
	 * onDetachedFromWindow drops them; -1 (from init) and 0 both mean none.
	 */
	private int imageResId;
	private int imageOffResId;
	private Bitmap image;
	private Bitmap imageOff;
	/**
	 * The view's own enabled flag, returned by the isEnabled override; after construction it
	 * changes only through EnableButton and DisableButton, and it selects the background in Draw.
	 */
	private boolean isEnabled;
	/**
	 * True shows label and image, false shows labelOff and imageOff; changed by setOn and setOff.
	 */
	private boolean isOn;

	/**
	 * Focused and not-focused colors are swapped by onFocusChanged; the disabled color is set by
	 * DisableButton.
	 */
	private int bgColorFocused;
	private int bgColorNotFocused;
	private int bgColorNotFocusedDisabled;
	private int textColor;
	
	/**
	 * Drawable id painted over the background color by Draw while enabled; -1 or 0 means none.
	 */
	private int bgImageResId;
	
	private String fontFamily;
	
	/**
	 * View size in pixels saved by onSizeChanged; every percentage converts against these, so
	 * before the first size change all derived sizes are 0.
	 */
	int wCanvas;
	int hCanvas;
	
	/**
	 * Percentages of the view height, converted by H_pct2px in onDraw; e.g. hCanvas 200 and
	 * borderMargin 8 give 16 px.
	 */
	private int borderMargin;
	private int textMargin;
	private int textSize;
	
	/**
	 * Image size as percent of view width and height; 0 in one of them derives it from the
	 * bitmap's aspect ratio, 0 in both uses the bitmap's own pixels.
	 */
	private int imageWidth;
	private int imageHeight;


	/**
	 * Vertical and horizontal codes reuse the values 0 to 2, so a field must be compared only with
	 * constants of its own axis.
	 */
	final int VerticalGravity_TOP = 0;
	final int VerticalGravity_MIDDLE = 1;
	final int VerticalGravity_BOTTOM = 2;
	final int HorizontalGravity_LEFT = 0;
	final int HorizontalGravity_CENTER = 1;
	final int HorizontalGravity_RIGHT = 2;

	private int imageVerticalGravity;
	private int imageHorizontalGravity;

	/**
	 * Colors, margins, sizes and gravities keep Java defaults of 0 and fontFamily stays null; with
	 * no image set, onDraw returns before drawing anything.
	 */
	public LabeledImageButton(Context context) {
		super(context);
		setText(null);

		label = null;
		labelOff = null;

		imageResId = 0;
		image = null;
		imageOffResId = 0;
		imageOff = null;
		isEnabled = true;
		isOn = true;
		setWillNotDraw(false);
	}
	
	/**
	 * Creación por código, no por XML. 
	 */
	public LabeledImageButton(
			Context context, 
			int imageResId, 
			int imageOffResId, 
			String label, 
			String labelOff,
			int bgColorFocused, 
			int bgColorNotFocused, 
			int bgColorNotFocusedDisabled,
			int textColor, 
			int borderMargin,
			int gravityVertical, 
			int gravityHorizontal, 
			int textSize,
			int textMargin, 
			int imageWidth,
			int imageHeight,
			String fontFamily,
			int bgImageResId
			) {

		super(context);
		setText(null);

		this.label = label;
		this.labelOff = labelOff;
		this.borderMargin = borderMargin;
		this.bgColorFocused = bgColorFocused;
		this.bgColorNotFocused = bgColorNotFocused;
		this.bgColorNotFocusedDisabled = bgColorNotFocusedDisabled;
		this.bgImageResId = bgImageResId;
		this.textColor = textColor;
		this.textSize = textSize;
		this.textMargin = textMargin;
		this.fontFamily = fontFamily;

		this.imageResId = imageResId;
		// Decoded at once, so onAttachedToWindow finds the bitmaps non-null and does not decode
		// them again.
		this.image = BitmapFactory.decodeResource(context.getResources(), this.imageResId);

		this.imageOffResId = imageOffResId;
		this.imageOff = BitmapFactory.decodeResource(context.getResources(), this.imageOffResId);

		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageVerticalGravity = gravityVertical;
		this.imageHorizontalGravity = gravityHorizontal;

		isEnabled = true;
		isOn = true;
		// Focus and click are turned on so the colors in onFocusChanged can apply.
		this.setFocusable(true);

		setBackgroundColor(bgColorNotFocused);

		setClickable(true);

		setWillNotDraw(false);

	}

	public LabeledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(null);
		init(attrs); // inicializa label, color y dos bitmap
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-decodes bitmaps released by onDetachedFromWindow; a missing off image falls back to
		// the on image, as init does.
		if (image == null && imageResId != -1 && imageResId != 0)
			image = BitmapFactory.decodeResource(getResources(), imageResId);
		if (imageOff == null)
			imageOff = (imageOffResId != -1 && imageOffResId != 0)
					? BitmapFactory.decodeResource(getResources(), imageOffResId) : image;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Dropping both references lets the bitmaps be collected while detached;
		// onAttachedToWindow decodes them again from the stored ids.
		if (image != null) {
			// release the reference to the image
			image = null;
		}
		if (imageOff != null) {
			// release the reference to the image
			imageOff = null;
		}
	}

	private void init(AttributeSet attrs) {
		// The indexes passed to the getters below are positions in the styleable array; each value
		// goes to the field it is assigned to, and the recycle call at the end must follow all
		// reads.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LabeledImageButton);
		label = a.getString(0);
		labelOff = a.getString(15);
		
		// A missing label becomes empty and a missing off label copies the on label, so onDraw
		// never sees null from this path.
		if (label == null) { label = ""; }
		if (labelOff == null) { labelOff = label; }

		bgColorFocused = a.getColor(1, Color.BLUE);
		bgColorNotFocused = a.getColor(2, Color.WHITE);
		bgColorNotFocusedDisabled = a.getColor(3, Color.GRAY);
		textColor = a.getColor(13, Color.BLACK);
		// -1 marks no background drawable, which Draw then skips.
		bgImageResId = a.getResourceId(4, -1);

		imageResId = a.getResourceId(7, -1);
		if (imageResId == -1) {
			image = null;
		} else {
			image = BitmapFactory.decodeResource(getResources(), imageResId);
		}
		imageOffResId = a.getResourceId(10, -1);
		// Without an off image, imageOff refers to the same bitmap as image.
		if (imageOffResId == -1) {
			imageOff = image;
		} else {
			imageOff = BitmapFactory.decodeResource(getResources(), imageOffResId);
		}

		borderMargin = a.getInt(5, 8);

		// The gravity attribute is read as text and matched to exact strings; an unmatched string
		// keeps the default set just before the try.
		imageVerticalGravity = VerticalGravity_TOP;
		
		try {
			String sVerticalGravity = a.getString(11);
			if (sVerticalGravity.equals("0x0")) imageVerticalGravity = VerticalGravity_TOP;
			if (sVerticalGravity.equals("0x1")) imageVerticalGravity = VerticalGravity_MIDDLE;
			if (sVerticalGravity.equals("0x2")) imageVerticalGravity = VerticalGravity_BOTTOM;
		} catch (Exception e) {
			// A missing attribute makes getString return null and equals throw, landing here;
			// vertical falls back to top.
			imageVerticalGravity = VerticalGravity_TOP;
		}

		imageHorizontalGravity = HorizontalGravity_LEFT;
		
		try {
			String sHorizontalGravity = a.getString(9);
			if (sHorizontalGravity.equals("0x0")) imageHorizontalGravity = HorizontalGravity_LEFT;
			if (sHorizontalGravity.equals("0x1")) imageHorizontalGravity = HorizontalGravity_CENTER;
			if (sHorizontalGravity.equals("0x2")) imageHorizontalGravity = HorizontalGravity_RIGHT;
		} catch (Exception e) {
			// Here a missing attribute gives center, while a present but unmatched string keeps
			// left.
			imageHorizontalGravity = HorizontalGravity_CENTER;
		}
		
		// Defaults when attributes are absent: text 11% and text margin 12% of the height, and
		// image size 0, derived from the bitmap.
		textSize = a.getInt(16, 11);
		textMargin = a.getInt(14, 12);
		
		imageWidth = a.getInt(12, 0);
		imageHeight = a.getInt(8, 0);
		
		fontFamily = a.getString(6);
		// A blank or missing family becomes a fixed name passed to Typeface.create in onDraw and
		// Draw.
		if (fontFamily == null || fontFamily.trim().equals(""))
			fontFamily = "arial";
		
		a.recycle();

		this.setFocusable(true);
		setBackgroundColor(bgColorNotFocused);

		setClickable(true);

		isEnabled = true;
		isOn = true;
		
		setWillNotDraw(false);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Saved before the super call so the next onDraw converts percentages with the new size.
		wCanvas = w;
		hCanvas = h;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Esta función se utiliza para cambiar el color de fondo del botón cuando
	 * cambia el foco.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Focus swaps between the two enabled colors regardless of isEnabled, so losing focus
		// while disabled shows bgColorNotFocused.
		if (gainFocus)
			setBackgroundColor(bgColorFocused);
		else
			setBackgroundColor(bgColorNotFocused);
	}

	/**
	 * Dibuja el texto y la imagen en el Canvas del botón.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		String thisLabel;
		Bitmap thisImage;

		// State picks the pair; a null off image or off label falls back to the on one.
		if (isOn) {
			thisLabel = label;
			thisImage = image;
		} else { 
			thisLabel = labelOff;
			thisImage = imageOff;
		}

		if (thisImage == null) {
			thisImage = image;
		}
		if (thisLabel == null) {
			thisLabel = label;
		}

		// Si vamos a agregar imagen, ahora debemos calcular su dimensión y su posición
		int imgWidth = 0;
		int imgHeight = 0;
		// Border and text margin are both taken as percentages of the height.
		int imgBorder = H_pct2px(borderMargin);
		int textMar = H_pct2px(textMargin);

		// With no bitmap, nothing is drawn at all, not even the label or the background drawable.
		if (thisImage == null)
			return;

		// Example for the width-only case: wCanvas 300 and imageWidth 40 give 120 px; a 64x32
		// bitmap then gets 120*32/64 = 60 px height.
		if (imageWidth == 0 && imageHeight == 0) {
			imgWidth = thisImage.getWidth(); 
			imgHeight=thisImage.getHeight();
		} else if (imageWidth > 0 && imageHeight > 0) {
			imgWidth = W_pct2px(imageWidth);
			imgHeight = H_pct2px(imageHeight);
		} else if (imageWidth > 0 && imageHeight == 0) {
			imgWidth = W_pct2px(imageWidth);
			imgHeight = ( (imgWidth * thisImage.getHeight()) / thisImage.getWidth() );
		} else if (imageWidth == 0 && imageHeight > 0) {
			imgHeight = H_pct2px(imageHeight);
			imgWidth = ( (imgHeight * thisImage.getWidth()) / thisImage.getHeight() );			
		}

		// This paint only measures the first label; Draw builds its own.
		Paint paint = new Paint();  

		paint.setColor(textColor);
		paint.setTextAlign(Align.CENTER);
		paint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
		
		// Defino el tamaño del texto. Ojo que el borde se le aplica a la imagen, y al texto, pero no a la imagen y al texto juntos.
		// Es decir, al centrar horizontalmente (centrar toda la construccion con borde), puedo pasar el borde.
		int tamanio_texto_px = H_pct2px(textSize);
		
		paint.setTextSize(tamanio_texto_px);
		Rect bounds = new Rect();
		// The length - 1 end index leaves the last character out of the measurement, which
		// slightly underestimates the width. An empty label measures as nothing.
		int cnt = Math.max(thisLabel.length() - 1, 0);

		// Calulo espacio para imagen y texto, si no cabe, divido label en dos, y calculo de nuevo el espacio. Si coloco vertical, reviso si entra la imagen arriba, y el texto abajo, si no, divido label. Y hago lo mismo para los costados, etc.
				
		paint.getTextBounds(thisLabel, 0, cnt, bounds);
		// getTextBounds may give reversed edges, which calcHRect and calcWRect turn into positive
		// sizes.
		int alto_rect = calcHRect(bounds);
		int ancho_rect = calcWRect(bounds);
		
		// Lines to draw; starts as the whole label and grows as Dividir_en_lineas splits its
		// longest line.
		Vector<String> texto_en_lineas = new Vector<String>();
		texto_en_lineas.add(thisLabel);
		boolean ya_intente_particionar = false;
		int intentos = 0;
		
		// Each pass changes one thing (image scale, line split or text size) and rechecks the fit;
		// after 20 passes the current values are drawn even if they still overflow. A pass that
		// can change nothing, such as an unsplittable label too wide for a stacked layout, just
		// spends an attempt.
		while (!entra_en_boton(imgWidth, imgHeight, ancho_rect, alto_rect, imgBorder, textMar)) {
			intentos++;
			if (intentos > 20) 
				break;

			// A zero image dimension ends the draw, since the scaling steps below divide by it.
			if (imgHeight == 0 || imgWidth == 0) 
				return;

			// Stacked layout, image above or below text: height is checked first, then image
			// width, then text width.
			if (imageVerticalGravity == VerticalGravity_TOP || imageVerticalGravity == VerticalGravity_BOTTOM) {
				// entre la img y el texto no entra el alto en el borde, disminuyo img al 90%
				if (imgHeight + alto_rect + 2*imgBorder + textMar > this.hCanvas) {
					// reducir alto img
					int nuevo_alto = (int) (imgHeight * 0.9f);
					// Integer math keeps the aspect ratio: height 100 becomes 90, and width 80
					// becomes 80*90/100 = 72.
					imgWidth = imgWidth * nuevo_alto / imgHeight;
					imgHeight = nuevo_alto;
				} else {
					// Chequeo el ancho
					if (imgWidth + 2*imgBorder <= this.wCanvas) {
						// El ancho de la img entra dentro del borde; si el texto no entra, lo divido
						if (ancho_rect + 2*imgBorder > this.wCanvas) {
							// Lo divido
							int[] wT = { ancho_rect }; 
							int[] hT = { alto_rect };
							
							Dividir_en_lineas(texto_en_lineas, wT, hT, tamanio_texto_px);
							ancho_rect = wT[0];
							alto_rect = hT[0];
						}
						
					} else {
						// Ancho de la img mas borde no entra en el ancho del canvas, achicar al 0.9 la img
						int nuevo_ancho = (int) (imgWidth * 0.9f);
						imgHeight = imgHeight * nuevo_ancho / imgWidth;
						imgWidth = nuevo_ancho;
					}
				}
					
			} else {
				// Side by side: when image and text fit across, heights are checked; otherwise the
				// text is split first and the image shrunk after.
				if (ancho_rect + imgWidth + 2*imgBorder + textMar <= this.wCanvas) {
					if (imgHeight + imgBorder <= this.hCanvas) {
						// El alto del texto no entra, achico el texto al 90%
						if (alto_rect + imgBorder > this.hCanvas) {
							// Text taller than the space: the font shrinks to 90% and all lines
							// are measured again, leaving the image as is.
							tamanio_texto_px = (int) (tamanio_texto_px * 0.9f);
							int[] wT = { ancho_rect }; 
							int[] hT = { alto_rect };
							
							fijar_tamanio_texto(texto_en_lineas, wT, hT, tamanio_texto_px);
							ancho_rect = wT[0];
							alto_rect = hT[0];
						}
						
					} else {
						// reducir alto img
						int nuevo_alto = (int) (imgHeight * 0.9f);
						imgWidth = imgWidth * nuevo_alto / imgHeight;
						imgHeight = nuevo_alto;
					}
				} else {
					// el ancho de la img + el texto no entra dentro del ancho
					if (texto_en_lineas.size() < 10 && !ya_intente_particionar) {
						int nro_lineas = texto_en_lineas.size();
						int[] wT = { ancho_rect }; 
						int[] hT = { alto_rect };
						
						Dividir_en_lineas(texto_en_lineas, wT, hT, tamanio_texto_px);
						ancho_rect = wT[0];
						alto_rect = hT[0];

						// si no se pudo dividir, en la siguiente vuelta se achica la img
						ya_intente_particionar = (nro_lineas == texto_en_lineas.size());
					} else {
						// No se pudo dividir, achicar al 0.9 la img
						int nuevo_ancho = (int) (imgWidth * 0.9f);
						imgHeight = imgHeight * nuevo_ancho / imgWidth;
						imgWidth = nuevo_ancho;
					}
				} 
			}
		}
		
		// Draw re-measures each line itself; the width and height passed here only feed the
		// vertical centring and the side offsets.
		Draw(canvas, texto_en_lineas, imgWidth, imgHeight, tamanio_texto_px, ancho_rect, alto_rect, imgBorder, textMar);
	}

	
	
	
	/**
	 * Ancho del Rect 
	 */
	private int calcWRect(Rect r) {
		// Absolute width, so the result is never negative whichever edge is larger.
		int ancho = r.right - r.left;
		if (ancho < 0) {
			ancho = ancho * -1;
		}
		return ancho;
	}

	/**
	 * Alto del Rect
	 */
	private int calcHRect(Rect r) {
		// In getTextBounds top lies above bottom, so top - bottom is negative and is flipped to a
		// positive height.
		int alto = r.top - r.bottom;			
		if (alto < 0) {
			alto = alto * -1;
		}
		return alto;
	}

	private void Draw(Canvas canvas, Vector<String> texto_en_lineas, int imgWidth, int imgHeight, int tamanio_texto_px, int ancho_rect, int alto_rect, int margen_boton, int margen_img_texto) {
		
		Drawable imgBackground = null;

		// Any drawable type is accepted. With no background id set (-1 from init, 0 from code),
		// no background image is drawn.
		if (isEnabled == true) {
			// While disabled, the fixed drawable btn_black is drawn whatever bgImageResId holds.
			if (this.bgImageResId != -1 && this.bgImageResId != 0)
				imgBackground = getResources().getDrawable(this.bgImageResId);
		} else
			imgBackground = getResources().getDrawable(R.drawable.btn_black);

		if (imgBackground != null) {
			// Stretched to the full view, over the color set by setBackgroundColor.
			imgBackground.setBounds(0, 0, this.getWidth(), this.getHeight());
			imgBackground.draw(canvas);
		}
		
		Paint paint = new Paint();  
		
		paint.setColor(textColor);
		paint.setTextSize(tamanio_texto_px);
		paint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
		
		Paint paintH = new Paint();		
		// Text alignment follows the horizontal gravity; paintH is only passed to drawBitmap.
		if (imageHorizontalGravity == HorizontalGravity_CENTER) {
			paintH.setTextAlign(Align.CENTER);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(tamanio_texto_px);			
		}
		if (imageHorizontalGravity == HorizontalGravity_LEFT) {
			paintH.setTextAlign(Align.LEFT);
			paint.setTextAlign(Align.LEFT);
		}
		if (imageHorizontalGravity == HorizontalGravity_RIGHT) {
			paintH.setTextAlign(Align.RIGHT);
			paint.setTextAlign(Align.RIGHT);
		}
		
		Bitmap thisImage = null;
		
		// Scaled from image or imageOff by state without onDraw's fallback, so an off state with
		// no off bitmap draws no image; a new scaled bitmap is created on every draw.
		if (isOn) {
			if (image != null)
				thisImage = Bitmap.createScaledBitmap(image, imgWidth, imgHeight, true);
		} else { 
			if (imageOff != null)
				thisImage = Bitmap.createScaledBitmap(imageOff, imgWidth, imgHeight, true);
		}
		
		if (imageVerticalGravity == VerticalGravity_TOP) {
			// Image centred across; image, margin and measured text height together are centred
			// vertically, e.g. hCanvas 200, image 100, text 30, margin 10 give y = 30.
			int miImagenX = (this.wCanvas - imgWidth) / 2;
			int miImagenY = (this.hCanvas - imgHeight - alto_rect - margen_img_texto) / 2;
			if (thisImage != null)
				canvas.drawBitmap(thisImage, miImagenX, miImagenY, paintH);
			
			int ww;
			int hh;
			// First baseline sits half a line height below image bottom plus margin; each next
			// line moves down by its own height plus 2 px, drawn at the horizontal centre, so
			// lines are centred only with Align.CENTER.
			int y = miImagenY + imgHeight + margen_img_texto;
			int h = 0;
			for (int i = 0; i < texto_en_lineas.size(); i++) {
				String linea = texto_en_lineas.get(i);

				int[] wT = { 0 }; 
				int[] hT = { 0 };
				fijar_tamanio_texto(linea, wT, hT, tamanio_texto_px);
				ww = wT[0];
				hh = hT[0];
				
				int x = this.wCanvas / 2;
				if (i == 0) {
					y += (hh / 2);
				}
				h = hh;
				
				paint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
				paint.setAntiAlias(true);
				canvas.drawText(linea, x, y, paint);
				y = y + h + 2;
			}
		}
		
		
		if (imageVerticalGravity == VerticalGravity_BOTTOM) {
			
			int ww;
			int hh;
			// Text comes first here, starting where the image would start in the top layout.
			int y = (this.hCanvas - imgHeight - alto_rect - margen_img_texto) / 2;
			int h = 0;
			for (int i = 0; i < texto_en_lineas.size(); i++) {
				String linea = texto_en_lineas.get(i);

				int[] wT = { 0 }; 
				int[] hT = { 0 };
				fijar_tamanio_texto(linea, wT, hT, tamanio_texto_px);
				ww = wT[0];
				hh = hT[0];
				
				int x = this.wCanvas / 2;
				if (i == 0) {
					y += (hh / 2);
				}
				h = hh;
				
				paint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
				paint.setAntiAlias(true);
				canvas.drawText(linea, x, y, paint);
				y = y + h + 2;
			}

			int miImagenX = (this.wCanvas - imgWidth) / 2;
			// After the loop y is last baseline + h + 2, so the image top lands at last baseline +
			// 2 + margin.
			int miImagenY = y - h + margen_img_texto;
			if (thisImage != null)
				canvas.drawBitmap(thisImage, miImagenX, miImagenY, paintH);
		}
	
		// Middle vertical gravity is drawn only with left or right horizontal gravity; with center
		// neither block runs and only the background drawable appears.
		if (imageVerticalGravity == VerticalGravity_MIDDLE && imageHorizontalGravity == HorizontalGravity_LEFT) {
			// Imagen vertical está en el medio, y está a la izquierda del texto

			int miImagenX = (this.wCanvas - ancho_rect - imgWidth - margen_img_texto) / 2;
			// Offset is half the spare width, moved 10 px left when at least 30 and set to 10 when
			// below 5; e.g. wCanvas 300, text 120, image 60, margin 10 give 55, then 45.
			if (miImagenX >= 30) {
				miImagenX = miImagenX - 10;
			}
			if (miImagenX < 5) {
				miImagenX = 10;
			}
			int miImagenY = (this.hCanvas - imgHeight) / 2;
			if (thisImage != null)
				canvas.drawBitmap(thisImage, miImagenX, miImagenY, paintH);
			
			int ww;
			int hh;
			// Text starts margin pixels right of the image.
			int x = miImagenX + margen_img_texto + imgWidth;
			
			String s = texto_en_lineas.get(0);
			int[] wT = { 0 }; 
			int[] hT = { 0 };
			fijar_tamanio_texto(s, wT, hT, tamanio_texto_px);
			ww = wT[0];
			hh = hT[0];
			
			int y = 0;
			// One line: baseline half a line below the image centre, lifted by 30% of the line
			// height; several lines: first baseline raised by half the height of all but one line
			// so the block centres on the image.
			if (texto_en_lineas.size() == 1) {
				y = miImagenY + imgHeight/2 + texto_en_lineas.size() * hh / 2 - (int)(0.3 * hh);
			} else {
				y = miImagenY + imgHeight/2 - (texto_en_lineas.size()-1) * hh / 2;
			}

			for (int i = 0; i < texto_en_lineas.size(); i++) {
				String linea = texto_en_lineas.get(i);

				wT = new int[] { 0 };
				hT = new int[] { 0 };
				fijar_tamanio_texto(linea, wT, hT, tamanio_texto_px);
				ww = wT[0];
				hh = hT[0];
				
				paint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
				paint.setAntiAlias(true);
				canvas.drawText(linea, x, y, paint);
				y = y + hh + 2;
			}
		}

		// Mirror of the left case: miImagenX becomes the gap from the right edge.
		if (imageVerticalGravity == VerticalGravity_MIDDLE && imageHorizontalGravity == HorizontalGravity_RIGHT) {
			// Imagen vertical está en el medio, y está a la derecha del texto
		
			int miImagenX = (this.wCanvas - ancho_rect - imgWidth - margen_img_texto) / 2;
			int miImagenY = (this.hCanvas - imgHeight) / 2;
			if (thisImage != null)
				canvas.drawBitmap(thisImage, this.wCanvas - imgWidth - miImagenX, miImagenY, paintH);

			int ww;
			int hh;
			// Text anchors margin pixels left of the image; with Align.RIGHT it ends there.
			int x = this.wCanvas - imgWidth - miImagenX - margen_img_texto;
			
			String s = texto_en_lineas.get(0);
			int[] wT = { 0 }; 
			int[] hT = { 0 };
			fijar_tamanio_texto(s, wT, hT, tamanio_texto_px);
			ww = wT[0];
			hh = hT[0];
			
			int y = 0;
			if (texto_en_lineas.size() == 1) {
				// A single line here gets no 30% lift, unlike the left case.
				y = miImagenY + imgHeight/2 + texto_en_lineas.size() * hh / 2;
			} else {
				y = miImagenY + imgHeight/2 - (texto_en_lineas.size()-1) * hh / 2;
			}

			for (int i = 0; i < texto_en_lineas.size(); i++) {
				String linea = texto_en_lineas.get(i);

				wT = new int[] { 0 };
				hT = new int[] { 0 };
				fijar_tamanio_texto(linea, wT, hT, tamanio_texto_px);
				ww = wT[0];
				hh = hT[0];
				
				paint.setTypeface(Typeface.create(fontFamily, Typeface.BOLD));
				paint.setAntiAlias(true);
				canvas.drawText(linea, x, y, paint);
				y = y + hh + 2;
			}			
		}
	}
	
	/**
	 * Splits the longest line (the first one on ties) in two at a word boundary near its middle
	 * and re-measures all lines into wT and hT. A single-word line returns unchanged and leaves wT
	 * and hT as they were, which the caller detects by the unchanged line count.
	 */
	private void Dividir_en_lineas(Vector<String> texto_en_lineas, int[] wT, int[] hT, int tamanio_texto_px) {
		// busco la string mas grande para dividirla en más partes
		int i_aux = 0;
		int cant_caracteres = 0;
		for (int j = 0; j < texto_en_lineas.size(); j++) {
			String s = texto_en_lineas.get(j);
			if (s.length() > cant_caracteres) {
				cant_caracteres = s.length();
				i_aux = j;
			}
		}
		
		String ss = texto_en_lineas.get(i_aux);
		// Splitting on single spaces; repeated spaces yield empty words.
		String[] strings = ss.split(" ");
		if (strings.length == 1)
			return;
		
		// Example: "Scan new pet" has length 12, target 5; "Scan " reaches 5, so the lines become
		// "Scan" and "new pet".
		int longitude_original = (ss.length() / 2) - 1;
		int l = 0;

		String primera_parte = "";
		String segunda_parte = "";
		
		for (int k = 0; k < strings.length; k ++) {
			String string_temp = strings[k];
			primera_parte += string_temp + " ";
			l = k;
			if (primera_parte.length() >= longitude_original)
				break;
		}
		for (int k = l+1; k < strings.length; k ++) {
			String string_temp = strings[k];
			segunda_parte += string_temp + " ";
		}
		if ( !primera_parte.trim().equals("") && !segunda_parte.trim().equals("") ) {
			texto_en_lineas.set(i_aux, primera_parte.trim());
			texto_en_lineas.add(i_aux + 1,  segunda_parte.trim());
		} else {
			// con dos palabras y la segunda parte vacía, separo una palabra por línea
			if (strings.length == 2 && segunda_parte.trim().equals("") ) {
				// Example: "a bbbbbbbb" has target 4; "a " is short, so both words join the first
				// part and the second stays empty, which this branch turns into one word per line.
				texto_en_lineas.set(i_aux, strings[0]);
				texto_en_lineas.add(i_aux + 1,  strings[1]);
			}
		}
		fijar_tamanio_texto(texto_en_lineas, wT, hT, tamanio_texto_px);
	}
	
	/**
	 * Width out is the widest line and height out the sum of line heights with no gap, while Draw
	 * adds 2 px between lines; each line is measured with a plain paint at the given size, without
	 * the bold typeface, one character short as in onDraw.
	 */
	private void fijar_tamanio_texto(Vector<String> texto_en_lineas, int[] wT, int[] hT, int tamanio_texto_px) {
		wT[0] = 0;
		hT[0] = 0;

		for (int i = 0; i < texto_en_lineas.size(); i++) {
			String linea = texto_en_lineas.get(i);
			Paint paintt = new Paint();
			paintt.setTextSize(tamanio_texto_px);
			Rect bounds_temp = new Rect();
			int cnt_temp = linea.length() - 1;
			paintt.getTextBounds(linea, 0, cnt_temp, bounds_temp);
			int ww = calcWRect(bounds_temp);

			if (ww > wT[0])
				wT[0] = ww;
			
			hT[0] += calcHRect(bounds_temp);
		}
	}
	
	/**
	 * Single-string version measures the whole string; Draw uses it for each line's height.
	 */
	private void fijar_tamanio_texto(String texto, int[] wT, int[] hT, int tamanio_texto_px) {
		wT[0] = 0;
		hT[0] = 0;
		Paint paintt = new Paint();
		paintt.setTextSize(tamanio_texto_px);
		Rect bounds_temp = new Rect();
		int cnt_temp = texto.length();
		paintt.getTextBounds(texto, 0, cnt_temp, bounds_temp);
		int ww = calcWRect(bounds_temp);
		wT[0] += ww;
		hT[0] += calcHRect(bounds_temp);
	}
	
	/**
	 * Stacked gravities need image plus text heights, both borders and the margin to fit the
	 * height, and each of image and text to fit the width within both borders; side-by-side
	 * gravities swap the axes.
	 */
	private boolean entra_en_boton(int imgWidth, int imgHeight, int ancho, int alto, int margen_boton, int margen_img_texto) {
		
		if (imageVerticalGravity == VerticalGravity_TOP || imageVerticalGravity == VerticalGravity_BOTTOM) {
			if (imgHeight + alto + 2 * margen_boton + margen_img_texto > this.hCanvas)
				return false;
			if (imgWidth + 2 * margen_boton > this.wCanvas) 
				return false;
			if (ancho + 2 * margen_boton > this.wCanvas)
				return false;
		} else {
			if (ancho + imgWidth + 2 * margen_boton + margen_img_texto > this.wCanvas)
				return false;
			if (imgHeight + 2 * margen_boton > this.hCanvas)
				return false;
			if (alto + 2 * margen_boton > this.hCanvas)
				return false;
		}
		
		return true;
	}
	
	/** Convert dip to px, screen independent pixels. */
	private int dips2px(int dips) {
		int dip2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
		return dip2px;
	}

	/**
	 * Integer percent of the height, truncated: hCanvas 150 and 11 give 16.
	 */
	private int H_pct2px(int pct) {
		int h = ((this.hCanvas * pct) / 100);
		return h;
	}

	private int W_pct2px(int pct) {
		int h = ((this.wCanvas * pct) / 100);
		return h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int defaultSize = 0;
		Bitmap thisImage;

		if (isOn)
			thisImage = image;
		else 
			thisImage = imageOff;

		// No bitmap measures 0 in every mode; otherwise twice the bitmap width is the wanted size.
		if (thisImage == null)
			result = defaultSize;
		else 
			result = getMeasurement(measureSpec, thisImage.getWidth()*2);

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int defaultSize = 0;
		Bitmap thisImage;

		if (isOn)
			thisImage = image;
		else 
			thisImage = imageOff;

		if (thisImage == null)
			result = defaultSize;
		else 
			result = getMeasurement(measureSpec, thisImage.getHeight()*2);

		return result;
	}

	private int getMeasurement(int measureSpec, int defaultSize) {
		int result = defaultSize;
		int specSize = View.MeasureSpec.getSize(measureSpec);
		int specMode = View.MeasureSpec.getMode(measureSpec);

		// AT_MOST caps the wanted size, EXACTLY takes the spec size, UNSPECIFIED keeps it; e.g. a
		// 48 px bitmap wants 96 and AT_MOST 80 gives 80.
		if (specMode == View.MeasureSpec.AT_MOST) {
			result = Math.min(defaultSize, specSize);
		} else if (specMode == View.MeasureSpec.EXACTLY) {// match_parent or exact value
			result = specSize;
		}

		return result; 
	}


	// -------------------------------------------------------------------
	// GETS, SETS.

	public String getLabel() {
		// Returns labelOff when off even if it is null, unlike onDraw, which falls back to label.
		if (isOn)
			return label;
		else 
			return labelOff;
	}

	public int getImageResId() {
		return imageResId;
	}
	
	public void EnableButton() {
		isEnabled = true;
		// Resets to the unfocused color even if the view has focus.
		setBackgroundColor(bgColorNotFocused);
		invalidate();
	}

	public void DisableButton() {
		isEnabled = false;
		setBackgroundColor(bgColorNotFocusedDisabled);
		invalidate();
	}

	@Override
	public boolean isEnabled() {
		// Reports only this class's own flag; the state set through View's setEnabled is not
		// consulted.
		return isEnabled;
	}
	
	public void setOn() {
		// Turning on or off also re-enables the button.
		EnableButton();
		isOn = true;
		invalidate();
	}
	
	public void setOff() {
		EnableButton();
		isOn = false;
		invalidate();
	}

	public void setLabel(String label) {
		// A new label is drawn on the next onDraw; onMeasure depends only on the bitmaps, so the
		// view size does not follow the text.
		this.label = label;
		invalidate();
	}
	
	public void setLabelOff(String label) {
		this.labelOff = label;
		invalidate();
	}

}
