package com.evrozo.android.cameraview;

import android.graphics.Bitmap;

import com.evrozo.engine.InfoCollection;

/**
 * A decoder's result: the recognised fields, the image (the frame or the cut card/page) and the field
 * image (the portrait or the card-number line).
 */
public class DecodeResult
{

	private final InfoCollection cardInfo = new InfoCollection();
	private Bitmap image;
	private Bitmap fieldImage;

	public InfoCollection getCardInfo()
	{
		return cardInfo;
	}

	public Bitmap getImage()
	{
		return image;
	}

	public void setImage(Bitmap image)
	{
		this.image = image;
	}

	public Bitmap getFieldImage()
	{
		return fieldImage;
	}

	public void setFieldImage(Bitmap fieldImage)
	{
		this.fieldImage = fieldImage;
	}
}
