/*
 * Plain holder for an image's width, height and vertical offset.
 */
package com.lanmeria.bible.model;

public class ImageInfo
{
	public int height;
	public int width;
	public int yOffset;
	
	public ImageInfo(int yOffs, int imageWidth, int imageHeight)
	{
		yOffset = yOffs;
		width = imageWidth;
		height = imageHeight;
	}
}
