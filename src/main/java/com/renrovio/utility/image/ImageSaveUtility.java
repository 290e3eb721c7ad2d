/*
 * Declares an image-save method taking an ImageSaveEnum target, a URL and a save path.
 */
package com.renrovio.utility.image;

import com.renrovio.utility.enumclass.ImageSaveEnum;

public class ImageSaveUtility {

	public String UrlImageSave(ImageSaveEnum savetype, String url, String savepath) {

		String tmp = "";
		return tmp;
	}

}
