/*
 * Shows a popup of share buttons and sends the current album or photo link to the chosen social,
 * SMS or email target through ShareSDK. showAtBottom fills the shared url, title and text fields
 * from an album or photo before showing the popup. The share methods read those fields only when a
 * button is clicked, so showAtRight reuses whatever the last showAtBottom left, or empty strings.
 * onClick routes each button id to its share method and then dismisses the popup. Weibo, QZone, QQ
 * and WeChat shares register this object as their PlatformActionListener.
 */
package com.lorvalio.poin.sharesdk;

import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lorvalio.poin.R;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.PhotoData;

import java.util.HashMap;

public class SharePopWin implements View.OnClickListener, PlatformActionListener {

    private PopupWindow popupWindow;
    private Context context;
    private View contentView;
    private View parentView;
    private boolean isShow = false;
    /**
     * Built once at class load from the external storage root, so every share in the process
     * points at the same icon file.
     */
    private static String imagePath = Environment.getExternalStorageDirectory() + "/Point/icon.png";
    /**
     * These start empty and are overwritten only by showAtBottom; the share methods read them at
     * click time, not when the popup opens.
     */
    private String shareUrl = "";
    private String shareTitle = "";
    private String shareText = "";

    public SharePopWin(Context context, View parentView) {
        this.parentView = parentView;
        this.context = context;

        // ShareSDK is initialised here, before any getPlatform call that the buttons later
        // trigger.
        ShareSDK.initSDK(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.share_popwin, null);

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popwin_updown_anim);
        contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_qzone).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_qq).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_weixin).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_pengyouquan).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_weibo).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_sms).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_email).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_qrcode).setOnClickListener(this);
        // Taps on the popup body outside the buttons dismiss it; each button has its own listener,
        // so button taps go to onClick instead.
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popupWindow.setOutsideTouchable(false);
    }

    public void showAtBottom(AlbumData album, PhotoData photo) {   
    	// The album wins when both are given, e.g. an album whose id is 42 yields the album/42
    	// link. With both null, the three fields keep the values from the previous call.
    	if (album != null) {
    		shareUrl = "http://share.photos.example/album/" + album.get_id();
    		shareTitle = "微时代分享";
    		shareText = "我分享了一个相册给你 快来看看吧";
    	} else if (photo != null) {
    		shareUrl = "http://share.photos.example/photo/" + photo.get_id();
    		shareTitle = "微时代分享";
    		shareText = "我分享了一张照片给你 快来看看吧";
    	}
    	
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        isShow = true;
    }

    public void showAtRight() {
        // Leaves the share fields untouched, so a button pressed here shares whatever showAtBottom
        // last set, or empty strings.
        popupWindow.showAtLocation(parentView, Gravity.RIGHT, 0, 0);
        isShow = true;
    }

    public void dismiss() {
        popupWindow.dismiss();
        isShow = false;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Each share button runs its share call first and dismisses the popup after that call
        // returns.
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.btn_share_weixin:
                shareToWeixin(0);
                dismiss();
                break;
            case R.id.btn_share_pengyouquan:
                shareToWeixin(1);
                dismiss();
                break;
            case R.id.btn_share_qq:
                shareToQQ();
                dismiss();
                break;
            case R.id.btn_share_qzone:
                shareSdkQzone();
                dismiss();
                break;
            case R.id.btn_share_weibo:
                shareToWeibo();
                dismiss();
                break;
            case R.id.btn_share_email:
                shareToEmail();
                dismiss();
                break;
            case R.id.btn_share_sms:
                shareToMsg();
                dismiss();
                break;
            case R.id.btn_share_qrcode:
                shareByQrCode();
                dismiss();
                break;
        }
    }

    public void shareToWeibo() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(shareTitle);
        // Weibo gets the title, text and link joined into one message body with no separators.
        sp.setText(shareTitle + shareText + shareUrl);
        sp.setImagePath(imagePath);
        sp.setTitleUrl(shareUrl);

        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME); // 新浪微博
        weibo.setPlatformActionListener(this); // 设置分享事件回调
        weibo.share(sp);
    }

    private void shareSdkQzone() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(shareTitle);
        sp.setText(shareText);
        sp.setTitleUrl(shareUrl); // 标题的超链接
        sp.imagePath = imagePath;
        sp.setSiteUrl("http://app.photos.example");
        // Unlike Weibo, QZone and QQ are looked up with the context, and they carry the link as
        // the title URL plus a fixed site URL.
        Platform qzone = ShareSDK.getPlatform(context, QZone.NAME); // QZone
        qzone.setPlatformActionListener(this); // 设置分享事件回调
        qzone.SSOSetting(false);
        qzone.share(sp);
    }

    // 分享到QQ
    private void shareToQQ() {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(shareTitle);
        sp.setText(shareText);
        sp.setTitleUrl(shareUrl);
        sp.setUrl(shareUrl);
        sp.imagePath = imagePath;
        sp.setSiteUrl("http://app.photos.example");
        Platform qq = ShareSDK.getPlatform(context, QQ.NAME); // QQ
        qq.setPlatformActionListener(this); // 设置分享事件回调
        qq.SSOSetting(false);
        qq.share(sp);
    }

    /**
     * which chooses the target: 0 sends to a WeChat chat titled with shareTitle, and 1 posts to
     * Moments, where shareText is also used as the title.
     */
    private void shareToWeixin(int which) {
        Platform.ShareParams sp = new Platform.ShareParams();
        Platform plat = null;
        sp.setText(shareText);
        // Webpage share type, so the url set on the next line is what the message links to.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(shareUrl);
        sp.setTitleUrl(shareUrl);
        sp.setImagePath(imagePath);
        switch (which) {
            case 0:// 微信好友
                sp.setTitle(shareTitle);
                plat = ShareSDK.getPlatform(context, Wechat.NAME);
                break;
            case 1:// 微信朋友圈
                sp.setTitle(shareText);
                plat = ShareSDK.getPlatform(context, WechatMoments.NAME);
                break;
        }
        plat.setPlatformActionListener(this);
        plat.share(sp);
    }


    // 分享短信
    private void shareToMsg() {
        ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
        // The body is the text, two spaces, then the link. No action listener is set for SMS or
        // email, so this object's callbacks are not used for them.
        sp.text = shareText + "  " + shareUrl;
        sp.address = "";
        Platform msg = ShareSDK.getPlatform(context, ShortMessage.NAME); // 短信系统
        msg.share(sp);
    }

    // 分享邮件
    private void shareToEmail() {
        ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
        // Email is sent with the SMS parameter type and the same text-plus-link body.
        sp.text = shareText + "  " + shareUrl;
        sp.address = "";
        Platform msg = ShareSDK.getPlatform(context, Email.NAME); // 邮件系统
        msg.share(sp);
    }

    // 分享二维码
    private void shareByQrCode() {

    }

    @Override
    public void onCancel(Platform platform, int arg1) {
    }

    @Override
    public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
    }

    @Override
    public void onError(Platform platform, int arg1, Throwable arg2) {
    }
}
