/*
 * Enumerates two image save targets, alioss and filesytem, taken by ImageSaveUtility.
 */
package com.renrovio.utility.enumclass;

public enum ImageSaveEnum {
	
	alioss,filesytem

}
