/*
 * A fragment that shows one photo's detail page: the large image, description, time, owner name
 * and avatar, the album name in the host activity's header, a combined like-and-comment count, and
 * a grid of face members. newInstance packs the photo into the arguments, and onCreateView reads
 * it back and binds the views. When PhotoDetailActivity.online reports online, it refetches the
 * photo detail and face members from WebAPI; otherwise it renders the passed photo as is. Liking
 * and unliking adjust isLike and responseCounts locally instead of refetching. Comment or edit
 * results and the application-wide isPhotoChanged flag trigger a fresh detail fetch. Every request
 * uses the shared PhotoDetailActivity.httpClient, which first gets a new persistent cookie store
 * carrying one fixed cookie.
 */
package com.lorvalio.poin.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.IMCommentActivity;
import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.PhotoDetailActivity;
import com.lorvalio.poin.R;
import com.lorvalio.poin.adapter.AvatarListAdapter;
import com.lorvalio.poin.model.FaceMemberData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.DateUtils;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.CircleImageView;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.OperatePhotoPopWin;
import com.lorvalio.poin.view.photoview.PhotoView;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

public class PhotoFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code checked in onActivityResult; an OK result under this code refetches the photo
     * detail just like a comment result does.
     */
    public static final int EDITREQUESTCODE = 125;
    /**
     * Saved-state keys for mContent and mIsLastPic; the photo itself travels in the arguments
     * under KEY_PHOTO instead.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final String KEY_ISLASTPIC = "TestFragment:IsLastPic";
    private static final String KEY_PHOTO = "TestFragment:Photo";
    private LinearLayout isNoneLikeOrReplyLayout, hasLikeOrReplyLayout;
    private LinearLayout likeLin, replyLin;
    /**
     * Seeded from PhotoData.isLike in setData and flipped only after a like or unlike request
     * succeeds; onClick on likeLin uses it to pick which request to send.
     */
    private boolean isLike = false;// 判断用户是否爱过本的这张照片
    private TextView picDesTv, createTimeTv, addressTv, replyCountTv, uNameTv;
    /**
     * Sum of the server's comment and like counts, shown in replyCountTv; likes and cancelLikes
     * then move it by one so the display changes without a refetch.
     */
    private int responseCounts = 0;
    private ImageButton operateImgbtn;
    private LinearLayout likeLightLin, replyLightLin, likeGrayLin, replyGrayLin;
    private AvatarListAdapter adapter;
    private PhotoData photoData;
    View root;
    private CircleImageView uAvatar;
    PhotoView lagePicImg;
    private TextView faceMemberTv;
    private MyGridView myGalleryGV;
    private PullToRefreshScrollView mPullRefreshScrollView;
    private ScrollView mScrollView;
    private ArrayList<FaceMemberData> memberDatas;
    /**
     * Paging values placed in the face-member query string; nothing in this class changes them, so
     * each request asks for the first 20 members.
     */
    private int limit = 20;
    private int offset = 0;

    private ArrayList<PhotoData> photos;
    private int index = 0;

    //图片加载
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private boolean mIsLastPic;
    private OperatePhotoPopWin photoPopWin;
    /**
     * mContent and mIsLastPic are set by newInstance as plain fields, so they survive recreation
     * only through onSaveInstanceState and the restore in onCreateView.
     */
    private int mContent;
    public static final int REMOVEPRODIALOG = 11110;
    public static final int SHOWPRODIALOG = 11111;
    public ProgressDialog progressDialog = null;
    /**
     * Shows or dismisses the cancelable progress dialog by message code, and also runs the
     * Runnables posted from the network callbacks. The dismiss call is wrapped because
     * progressDialog is still null if no show message came first.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOWPRODIALOG:
                    progressDialog = ProgressDialog.show(getActivity(), null, "加载中，请稍候...", false, true);
                    break;
                case REMOVEPRODIALOG:
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public PhotoFragment() {

    }

    /**
     * Only the photo goes into the arguments Bundle, which Android keeps across recreation;
     * content and isLastPic are held as fields and rely on the saved state instead.
     */
    public static PhotoFragment newInstance(PhotoData photo, int content, boolean isLastPic) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PHOTO, photo);
        fragment.setArguments(args);
        fragment.mContent = content;
        fragment.mIsLastPic = isLastPic;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes the fragment was built through newInstance; without arguments, getArguments()
        // returns null and this line throws.
        photoData = (PhotoData) getArguments().getSerializable(KEY_PHOTO);
        // 如果是内存回收导致的结束
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
            mIsLastPic = savedInstanceState.getBoolean(KEY_ISLASTPIC);
        }
        root = inflater.inflate(R.layout.picture_detail_layout, container, false);
        // initUI must run first, because the popup window is anchored to operateImgbtn, which
        // initUI looks up.
        initUI();
        photoPopWin = new OperatePhotoPopWin(operateImgbtn, getActivity());
        memberDatas = new ArrayList<FaceMemberData>();
        // The adapter starts on an empty list; getPhotoFaceMember later hands it the server's list
        // through refresh.
        adapter = new AvatarListAdapter(getActivity(), memberDatas);
        myGalleryGV.setAdapter(adapter);
        // Online, nothing is drawn until getPhotoDetail succeeds, and that success also decides
        // whether the operate button shows. Offline, the passed photo is drawn directly, and face
        // members and the owner check are skipped.
        if (PhotoDetailActivity.online.online()) {
            getPhotoDetail(photoData);
            getPhotoFaceMember(photoData);
        } else {
            setData(photoData);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
        outState.putBoolean(KEY_ISLASTPIC, mIsLastPic);
    }

    /**
     * A null photo leaves every view untouched. The big image shows the default drawable until the
     * asynchronous load of the large-size URL finishes.
     */
    private void setData(final PhotoData photoData) {
        if (photoData != null) {
            isLike = photoData.isLike();
            if (photoData.getFile() != null) {
                String photoUri = Utils.convertFileUrlById(photoData.getFile().get_id(), Setting.largeWidth, Setting.largeHeight);
                lagePicImg.setImageResource(R.drawable.ic_photo_default);

                ImageLoadUtils.getInstance(getActivity()).loadBitmaps(lagePicImg, photoUri);
            }
            picDesTv.setText(photoData.getText());
            // A non-zero photo date wins; otherwise the check below falls back to the creation
            // time, so createTimeTv is always set for a non-null photo.
            if (photoData.getDate() != 0) { // photo date
                createTimeTv.setText(DateUtils.getDateString(photoData.getDate(), "MM月dd日 HH:mm"));
            }
            if (photoData.getUser() != null) {
                uNameTv.setText(photoData.getUser().getName());
                if (photoData.getUser().getAvatar() != null) {
                    String uri = Utils.convertFileUrlById(photoData.getUser().getAvatar().get_id(), Setting.avatarWidth, Setting.avatarHeight);
                    imageLoader.displayImage(uri, uAvatar, MyApplication.options);
                }
            }
            setLikeOrReplyVisibility(photoData);
            if (photoData.getDate() == 0) {
                createTimeTv.setText(DateUtils.getDateString(photoData.getCreated(), "MM月dd日 HH:mm"));
            }
            if (photoData.getAlbum() != null) {
                // headerTv is static on PhotoDetailActivity, so the header shows the album of
                // whichever fragment ran setData last.
                PhotoDetailActivity.headerTv.setText(photoData.getAlbum().getName());
            } else {
                PhotoDetailActivity.headerTv.setText("");
            }
        }
    }

    /**
     * With a null count, nothing changes, including responseCounts. Example: 2 comments and 3
     * likes give 5, so the "has" layout shows, the like icon follows isLike, and the reply icon
     * lights because comments is not 0. With 0 and 0, the "none" layout shows instead.
     */
    private void setLikeOrReplyVisibility(PhotoData photoData2) {
        if (photoData2.getCount() != null) {
            responseCounts = photoData2.getCount().getComments() + photoData2.getCount().getLikes();
            replyCountTv.setText(String.valueOf(responseCounts));
            if (responseCounts != 0) {
                isNoneLikeOrReplyLayout.setVisibility(View.GONE);
                hasLikeOrReplyLayout.setVisibility(View.VISIBLE);
                if (isLike) {
                    likeGrayLin.setVisibility(View.GONE);
                    likeLightLin.setVisibility(View.VISIBLE);
                } else {
                    likeGrayLin.setVisibility(View.VISIBLE);
                    likeLightLin.setVisibility(View.GONE);
                }
                if (photoData2.getCount().getComments() != 0) {
                    replyLightLin.setVisibility(View.VISIBLE);
                    replyGrayLin.setVisibility(View.GONE);
                } else {
                    replyLightLin.setVisibility(View.GONE);
                    replyGrayLin.setVisibility(View.VISIBLE);
                }

            } else {
                isNoneLikeOrReplyLayout.setVisibility(View.VISIBLE);
                hasLikeOrReplyLayout.setVisibility(View.GONE);
            }
        }

    }

    private void initUI() {
        myGalleryGV = (MyGridView) root.findViewById(R.id.babyAvatarGV);
        picDesTv = (TextView) root.findViewById(R.id.picDesTv);
        createTimeTv = (TextView) root.findViewById(R.id.createTimeTv);
        addressTv = (TextView) root.findViewById(R.id.addressTv);
        faceMemberTv = (TextView) root.findViewById(R.id.faceMemberTv);
        replyCountTv = (TextView) root.findViewById(R.id.replyCountTv);
        likeLin = (LinearLayout) root.findViewById(R.id.likeLin);
        replyLin = (LinearLayout) root.findViewById(R.id.replyLin);
        likeLin.setOnClickListener(this);
        replyLin.setOnClickListener(this);
        operateImgbtn = (ImageButton) root.findViewById(R.id.moreImageBtn);
        operateImgbtn.setOnClickListener(this);
        likeLightLin = (LinearLayout) root.findViewById(R.id.likeLightLin);
        replyLightLin = (LinearLayout) root.findViewById(R.id.replyLightLin);
        likeGrayLin = (LinearLayout) root.findViewById(R.id.likeGrayLin);
        replyGrayLin = (LinearLayout) root.findViewById(R.id.replyGrayLin);
        likeLightLin.setOnClickListener(this);
        likeGrayLin.setOnClickListener(this);
        replyGrayLin.setOnClickListener(this);
        replyLightLin.setOnClickListener(this);
        isNoneLikeOrReplyLayout = (LinearLayout) root.findViewById(R.id.isNoneLikeOrReplyLayout);
        hasLikeOrReplyLayout = (LinearLayout) root.findViewById(R.id.hasLikeOrReplyLayout);
        uNameTv = (TextView) root.findViewById(R.id.uNameTv);
        uAvatar = (CircleImageView) root.findViewById(R.id.uAvatar);
        lagePicImg = (PhotoView) root.findViewById(R.id.picImg);
        // The photo view becomes a square whose width and height both equal Setting.disW.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = Setting.disW;
        params.height = Setting.disW;
        lagePicImg.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // likeLin toggles on isLike, while the light and gray like views always cancel or like.
        // All three reply views open IMCommentActivity with the photo and request code 111, which
        // onActivityResult handles.
        switch (v.getId()) {
            case R.id.moreImageBtn:
                // Skips the call while the popup is already open, so a second tap doesn't show it
                // again.
                if (photoPopWin.isShowing() == false) {
                    photoPopWin.showAtBottom(photoData);
                }
                break;
            case R.id.likeLin:
                if (isLike == false) {
                    likes(photoData);
                } else {
                    cancelLikes(photoData);
                }
                break;
            case R.id.replyLin:
                startActivityForResult(new Intent(getActivity(), IMCommentActivity.class).putExtra("photo", photoData), 111);
                break;
            case R.id.likeLightLin:
                cancelLikes(photoData);
                break;
            case R.id.likeGrayLin:
                likes(photoData);
                break;
            case R.id.replyGrayLin:
                startActivityForResult(new Intent(getActivity(), IMCommentActivity.class).putExtra("photo", photoData), 111);
                break;
            case R.id.replyLightLin:
                startActivityForResult(new Intent(getActivity(), IMCommentActivity.class).putExtra("photo", photoData), 111);
                break;
            default:
                break;
        }
    }

    // get photo detail info refresh it
    private void getPhotoDetail(PhotoData photo) {
        // A null photo sends no request. Each call replaces the shared client's cookie store with
        // a new one holding the fixed cookie before the GET to /photo/<id>.
        if (photo != null) {
            String url = WebAPI.DOMAIN + "/photo/" + photo.get_id();
            PersistentCookieStore myCookieStore = new PersistentCookieStore(
                    getActivity());
            PhotoDetailActivity.httpClient.setCookieStore(myCookieStore);
            BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
            newCookie.setVersion(1);
            newCookie.setDomain(WebAPI.DOMAIN);
            newCookie.setPath("/");
            myCookieStore.addCookie(newCookie);
            PhotoDetailActivity.httpClient.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                    ResponseInfo<PhotoData> response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<PhotoData>>() {
                    }.getType());

                    // Code 0 means success. The photoData field is replaced by the server copy, so
                    // later clicks and refetches use the fresh data; other codes only toast the
                    // server's text.
                    if (response.getCode() == 0) {
                        photoData = response.getData();

                        handler.post(new Runnable() {
                            public void run() { // 判断朋友圈是否需要删除操作
                                try {
                                    UserInfo user = PhotoDetailActivity.dataUtils
                                            .getDeviceData();
                                    // The operate button stays visible only when the stored device
                                    // user's id equals the photo owner's id. Any exception here is
                                    // printed and ignored, leaving the visibility as it was.
                                    if ((photoData != null) && (photoData.getUser() != null) && ((user != null)&&user.get_id()
                                            .equals(photoData.getUser().get_id()))) {
                                        operateImgbtn.setVisibility(View.VISIBLE);
                                    } else {
                                        operateImgbtn.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        setData(photoData);

                    } else {
                        Toast.makeText(root.getContext(), response.getText(),
                                Toast.LENGTH_LONG).show();
                    }
                    super.onSuccess(content);
                }

                // A failed request changes nothing on screen; the photo keeps its previous
                // contents.
                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                }
            });
        }
    }

    /**
     * get the members of the face of baby.
     */
    private void getPhotoFaceMember(PhotoData photoData) {
        // Requests /face/photo/<id> with the limit and offset query parameters, after the same
        // cookie-store setup as the other requests.
        if (photoData != null) {
            final String url = WebAPI.DOMAIN + "/face/photo/"
                    + photoData.get_id() + "?limit=" + limit + "&offset="
                    + offset;
            PersistentCookieStore myCookieStore = new PersistentCookieStore(
                    getActivity());
            PhotoDetailActivity.httpClient.setCookieStore(myCookieStore);
            BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
                    "awesome");
            newCookie.setVersion(1);
            newCookie.setDomain(WebAPI.DOMAIN);
            newCookie.setPath("/");
            myCookieStore.addCookie(newCookie);
            PhotoDetailActivity.httpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    final ResponseInfo<ArrayList<FaceMemberData>> res = JsonTools.gson.fromJson(content,
                            new TypeToken<ResponseInfo<ArrayList<FaceMemberData>>>() {
                            }.getType());
                    if (res.getCode() == 0) {
                        handler.post(new Runnable() {
                            public void run() {
                                // The field is replaced by the server list. A non-empty list shows
                                // the label and refreshes the grid; an empty one only hides the
                                // label and leaves the adapter's current data in place.
                                memberDatas = res.getData();
                                if (!memberDatas.isEmpty()) {
                                    faceMemberTv.setVisibility(View.VISIBLE);
                                    adapter.refresh(memberDatas);
                                } else {
                                    faceMemberTv.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(root.getContext(), res.getText(),
                                Toast.LENGTH_LONG).show();
                    }
                    super.onSuccess(content);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Only the raw response body is printed; the grid and label keep their current
                    // state.
                    System.out.println("launch_>" + content);
                    super.onFailure(error, content);
                }
            });
        }
    }

    /**
     * POSTs the photo id to /like. The method has no null check, so it needs a non-null photo with
     * an id.
     */
    private void likes(final PhotoData photoData) {
        final String url = WebAPI.DOMAIN + "/like";
        PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
        PhotoDetailActivity.httpClient.setCookieStore(myCookieStore);
        BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
        newCookie.setVersion(1);
        newCookie.setDomain(WebAPI.DOMAIN);
        newCookie.setPath("/");
        myCookieStore.addCookie(newCookie);
        RequestParams params = new RequestParams();
        params.put("photo", photoData.get_id());
        PhotoDetailActivity.httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                ResponseInfo res = JsonTools.fromJson(content,
                        ResponseInfo.class);
                // On code 0, the count rises by one and the like icon lights. Example: 0 comments
                // and 0 likes becomes 1, which swaps the "none" layout for the "has" layout. The
                // reply icon is recomputed from this photo's stored comment count, and any other
                // code leaves the screen unchanged.
                if (res.getCode() == 0) {
                    isLike = true;
                    responseCounts += 1;
                    replyCountTv.setText(String.valueOf(responseCounts));
                    likeGrayLin.setVisibility(View.GONE);
                    likeLightLin.setVisibility(View.VISIBLE);
                    if (responseCounts != 0) {
                        isNoneLikeOrReplyLayout.setVisibility(View.GONE);
                        hasLikeOrReplyLayout.setVisibility(View.VISIBLE);
                    }
                    if (photoData.getCount() != null && photoData.getCount().getComments() != 0) {
                        replyLightLin.setVisibility(View.VISIBLE);
                        replyGrayLin.setVisibility(View.GONE);
                    } else {
                        replyLightLin.setVisibility(View.GONE);
                        replyGrayLin.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(root.getContext(), res.getText(), 1000)
                            .show();
                }
                super.onSuccess(content);
            }
        });
    }

    /**
     * Sends a DELETE to /like with the photo id in the query string. The RequestParams built below
     * are not passed to the delete call.
     */
    private void cancelLikes(final PhotoData photoData) {
        final String url = WebAPI.DOMAIN + "/like?photo=" + photoData.get_id();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
        PhotoDetailActivity.httpClient.setCookieStore(myCookieStore);
        BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
        newCookie.setVersion(1);
        newCookie.setDomain(WebAPI.DOMAIN);
        newCookie.setPath("/");
        myCookieStore.addCookie(newCookie);
        RequestParams params = new RequestParams();
        params.put("photo", photoData.get_id());
        PhotoDetailActivity.httpClient.delete(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                ResponseInfo res = JsonTools.fromJson(content, ResponseInfo.class);
                // On code 0, the count drops by one and the like icon turns gray. Example: 1 like
                // and 0 comments reaches 0, so the "none" layout returns. A count that stays above
                // 0 keeps the "has" layout.
                if (res.getCode() == 0) {
                    isLike = false;
                    responseCounts -= 1;
                    replyCountTv.setText(String.valueOf(responseCounts));
                    likeGrayLin.setVisibility(View.VISIBLE);
                    likeLightLin.setVisibility(View.GONE);
                    if (responseCounts == 0) {
                        isNoneLikeOrReplyLayout.setVisibility(View.VISIBLE);
                        hasLikeOrReplyLayout.setVisibility(View.GONE);
                    }
                    if (photoData.getCount() != null && photoData.getCount().getComments() != 0) {
                        replyLightLin.setVisibility(View.VISIBLE);
                        replyGrayLin.setVisibility(View.GONE);
                    } else {
                        replyLightLin.setVisibility(View.GONE);
                        replyGrayLin.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(root.getContext(), res.getText(), 1000).show();
                }
                super.onSuccess(content);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the comment screen (111) and the edit code refetch the detail only on RESULT_OK;
        // cancelled results and other codes change nothing.
        switch (requestCode) {
            case 111:
                if (Activity.RESULT_OK == resultCode) {
                    getPhotoDetail(photoData);
                }
                break;
            case EDITREQUESTCODE:
                if (Activity.RESULT_OK == resultCode) {
                    getPhotoDetail(photoData);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // The first PhotoFragment resumed after the flag is set refetches and clears the flag, so
        // any other PhotoFragment resumed later skips the refetch.
        if (MyApplication.isPhotoChanged) {
            getPhotoDetail(photoData);
            MyApplication.isPhotoChanged = false;
        }
        super.onResume();
    }
}
