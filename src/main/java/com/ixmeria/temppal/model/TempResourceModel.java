/*
 * Groups the drawable resource IDs used to draw one temperature display state.
 */
package com.ixmeria.temppal.model;

public class TempResourceModel {

	/** TEMP的資源圖片 */
	public int tempFlowResId;
	/** TEMP背景的資源圖片 */
	public int tempColorResId;
	/** TEMP圓圈背景圖片 */
	public int tempCircleResId;
	/** TEMP圓圈背景M資源圖片 */
	public int tempCircleMResId;
	/** TEMP圓圈背景L資源圖片 */
	public int tempCircleLResId;
	/** 蒙板資源圖片 */
	public int maskResId;

}
