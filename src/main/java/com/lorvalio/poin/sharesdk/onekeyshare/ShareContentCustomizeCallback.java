/*
 * Callback type given a target Platform and its ShareParams for one share.
 */
package com.lorvalio.poin.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
