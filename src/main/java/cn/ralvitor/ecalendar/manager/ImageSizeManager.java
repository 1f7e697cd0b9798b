package cn.ralvitor.ecalendar.manager;

/**
 * Picks the image width to ask the image server for, from the fixed set in
 * CommonUtils.imageSizes.
 */
public class ImageSizeManager {

	/**
	 * The smallest standard width that is at least displayWidth, or the largest standard width
	 * when displayWidth exceeds them all.
	 */
	public static int getImageWidth(int displayWidth) {
		int[] sizes = CommonUtils.imageSizes;
		for (int size : sizes) {
			if (size >= displayWidth) {
				return size;
			}
		}
		return sizes[sizes.length - 1];
	}
}
