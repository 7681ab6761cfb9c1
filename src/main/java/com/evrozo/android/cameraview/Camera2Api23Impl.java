package com.evrozo.android.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import java.util.List;

/**
 * Camera2 on Android 6 and later, which also offers the high-resolution picture sizes (those slower than
 * the preview rate).
 */
@TargetApi(Build.VERSION_CODES.M)
class Camera2Api23Impl extends Camera2Impl
{

	Camera2Api23Impl(PreviewImpl preview, Context context)
	{
		super(preview, context);
	}

	@Override
	protected void collectPictureSizes(List<Size> sizes, StreamConfigurationMap map)
	{
		super.collectPictureSizes(sizes, map);
		addSizes(sizes, map.getHighResolutionOutputSizes(ImageFormat.JPEG));
	}
}
