/*
 * Presents the payment channel picker. It shows a header with currency, amount and required
 * genies, icon rows built from type-2 channel categories, and a wallet row when the pre-order
 * offers the wallet channel. onCreate reads the action code, order and pre-order from the
 * arguments. onCreateView binds views and builds the rows. onActivityCreated may hide the root
 * view and pick a channel itself, showing the list again when it must fall back to manual choice.
 * Icon clicks and automatic picks go through onChannelClicked to the host PrineViaMainActivity,
 * and failures or cancels end through its finishWithError. The wallet balance starts from the
 * pre-order and is refreshed asynchronously on each resume.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.channel.fortumoapi.FortumoApi;
import com.prinevia.paysdk.topup.TopUpResultCallback;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentChannelDialogFragment extends BaseDialogFragment implements
        DialogInterface.OnCancelListener {
    // channels whose selection keeps this dialog open
    private static final ArrayList<String> KEEP_OPEN_CHANNEL_IDS = new ArrayList<String>() {
        {
            // Ids are stored as strings so contains() can match ChannelInfo.getChannelId()
            // directly. Every id for which showChannelFragment builds an embedded form is listed
            // here, plus 10.
            add(String.valueOf(46));
            add(String.valueOf(13));
            add(String.valueOf(12));
            add(String.valueOf(9));
            add(String.valueOf(8));
            add(String.valueOf(15));
            add(String.valueOf(43));
            add(String.valueOf(41));
            add(String.valueOf(42));
            add(String.valueOf(40));
            add(String.valueOf(10));
        }
    };

    /**
     * Read from the action_code argument and compared with PrineVia's ACTION_CODE_MOBILE,
     * ACTION_CODE_DIRECT_PAY and ACTION_CODE_PAY. It decides whether a channel is chosen
     * automatically, whether the back key may close an embedded form, whether the header shows
     * required genies, and how a failed lookup by id ends.
     */
    private int actionCode;

    /**
     * Deserialised from the preorder argument. The header, wallet, user-center and selection code
     * read its account and payment info directly, so the argument must carry both.
     */
    private PreOrderResponse preOrder;
    private Order order;

    private View rootView;
    private View dismissButton;
    private TextView currencyText;
    private TextView amountText;
    private TextView productNameText;
    private View channelsInfoView;
    private View channelsArea;
    private View userCenterView;
    private View aboutUsView;
    private TextView userNameText;
    /**
     * Holds the embedded channel form created by showChannelFragment. The back key closes it and
     * clears this field. It is left unchanged when a channel id has no embedded form.
     */
    private BaseChannelView currentChannelFragment;

    /**
     * Holds the channel list of the last type-2 category seen by fillChannelList. When there is no
     * such category, selectChannelById and selectChannelByIndex fall back to the first category's
     * channels.
     */
    private List<ChannelInfo> channels;
    private ImageLoader imageLoader;
    /**
     * Holds the channel with id -1, which fillChannelList keeps out of the icon row.
     * setupWalletRow shows the wallet row only when it was found, and the wallet confirm dialog
     * starts payment with it.
     */
    private ChannelInfo walletChannel;

    // wallet
    private int balance = 0;
    /**
     * Null when no wallet row was inflated; updateBalanceText then builds the text but sets
     * nothing.
     */
    private TextView balanceText;

    /**
     * createChannelIcon stores each ChannelInfo as its icon's tag. The click marks it as
     * user-chosen before payment starts.
     */
    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChannelInfo channelInfo = (ChannelInfo) v.getTag();
            channelInfo.setSource("user_click");
            onChannelClicked(channelInfo);
        }
    };

    /**
     * Dismisses the picker before opening the user center with the pre-order's account credentials
     * and the order country. It passes 0 where the insufficient-balance log-in button passes 1.
     */
    private View.OnClickListener userCenterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            UserCenterActivity.start(activity, preOrder.getAccount().getAppId(), preOrder.getAccount()
                            .getUserId() + "", preOrder.getAccount().getAccessToken(), 0, order.getCountry(),
                    preOrder.getAccount().getMerchantId(), preOrder.getAccount().getSignature());
        }
    };

    private View.OnClickListener aboutUsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("http://about.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancelClicked();
        }
    };

    private View.OnClickListener topUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            topUp();
        }
    };

    private View.OnClickListener walletClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // needGenies is a double while balance is a whole number, so a balance of 7 against a
            // need of 7.5 counts as insufficient, while 8 goes to the confirm dialog. A zero
            // balance counts as insufficient even if nothing is needed. The picker is dismissed
            // only on the insufficient path. That dialog asks the host to show the payment dialog
            // again when it is cancelled or a top-up starts.
            double needMoney = preOrder.getAccount().getNeedGenies();
            if (balance == 0 || balance < needMoney) {
                dismiss();
                showInsufficientBalanceDialog();
            } else {
                showWalletConfirmDialog();
            }

        }
    };

    /**
     * Shared by the dismiss button and the back key. It records tracking event 106, then ends the
     * payment as USER_CANCELED through the host activity.
     */
    private void onCancelClicked() {
        TrackEvent e = new TrackEvent(106);
        Analytics.getInstance().track(e);
        finishWithError(PaymentErrorCode.USER_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The image loader is set up before the arguments are read, so it already exists when
        // createChannelIcon runs during onCreateView. The arguments must be present and carry
        // action_code, order and preorder.
        super.onCreate(savedInstanceState);
        initImageLoader();
        actionCode = getArguments().getInt("action_code");
        order = (Order) getArguments().getSerializable("order");
        preOrder = (PreOrderResponse) getArguments().getSerializable(
                "preorder");
    }

    @Override
    public void onResume() {
        // Unpauses image loading and starts a balance query. It also re-reads the stored user name
        // so that a name saved after bindHeader ran appears.
        super.onResume();
        imageLoader.setPaused(false);
        refreshBalance();

        String name = SessionStore.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(name)) {
            userNameText.setText(name);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loader that initImageLoader created in onCreate.
        imageLoader.close();
    }

    private void initImageLoader() {
        // Uses the same dimension resource as the icon size in createChannelIcon, so loaded
        // bitmaps are sized for the icon views. The cache params ask for PNG with a compress
        // quality of 0.25f. Fade-in is off, and the cache is registered with the activity's
        // fragment manager.
        int imageSize = getResources().getDimensionPixelSize(
                ResUtils.getDimenId(getActivity(),
                        "com_prinevia_paysdk_channel_image_width"));
        Log.e("devtag", "imageSize=" + imageSize);
        imageLoader = new ImageLoader(getActivity(), imageSize);
        ImageCache.Params params = new ImageCache.Params(getActivity(), PrineVia.IMAGE_CACHE_DIR);
        params.compressFormat = Bitmap.CompressFormat.PNG;
        params.setCompressQuality(0.25f);
        imageLoader.setFadeIn(false);
        imageLoader.initCache(getActivity().getSupportFragmentManager(), params);
    }

    protected void bindViews(View rootView) {
        // Views are found by resource names that ResUtils resolves at run time, so the layout must
        // define these ids. Only the about, dismiss and user-center views get listeners here.
        // Channel and wallet listeners are attached as those rows are built.
        dismissButton = rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_dialog_dismiss"));
        currencyText = (TextView) rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_currency"));
        amountText = (TextView) rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_amount"));
        productNameText = (TextView) rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_product_name"));
        channelsInfoView = rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_channels_info"));
        channelsArea = rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_channels_area"));

        userCenterView = rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_user_center_layout"));
        userNameText = (TextView) rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_user_name"));

        aboutUsView = rootView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_about_us"));
        aboutUsView.setOnClickListener(aboutUsClickListener);
        dismissButton.setOnClickListener(dismissClickListener);
        userCenterView.setOnClickListener(userCenterClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment is non-cancelable, so back presses reach only the key listener below. A
        // back key-down closes an open embedded form unless this is a direct payment; otherwise it
        // cancels the whole payment. That key-down is consumed either way, while key-up and other
        // keys return false.
        setCancelable(false);
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                     KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (currentChannelFragment != null
                                && currentChannelFragment.isShowing()
                                && actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
                            currentChannelFragment.close();
                            currentChannelFragment = null;
                        } else {
                            onCancelClicked();
                        }
                        handled = true;
                    }
                    return handled;
                }

            });
        }

        rootView = inflater.inflate(ResUtils.getLayoutId(activity,
                "com_prinevia_paysdk_dialog_channels"), container);
        // Order matters here. bindViews sets the fields the later steps use, and setupWalletRow
        // depends on walletChannel, which fillChannelList sets.
        bindViews(rootView);
        bindHeader();
        fillChannelList();
        setupWalletRow();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // In three cases the root view is hidden before a channel is chosen automatically: mobile
        // actions, direct-pay actions, and the first showing of a pay action. The selection code
        // makes the view visible again when it falls back to manual choice. In any other case the
        // list stays visible for the user.
        super.onActivityCreated(savedInstanceState);
        if (actionCode == PrineVia.ACTION_CODE_MOBILE) {
            rootView.setVisibility(View.INVISIBLE);
            selectChannelByIndex(0);
        } else if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
            rootView.setVisibility(View.INVISIBLE);
            try {
                // Malformed JSON, like a channelId that matches no channel, finishes with
                // PAYMENT_FAILED, because actionCode is not 0 here.
                selectChannelById(new JSONObject(order.getProductDetail())
                        .optString("channelId"));
            } catch (JSONException e) {
                e.printStackTrace();
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        } else if (actionCode == PrineVia.ACTION_CODE_PAY
                && getArguments().getBoolean("first_show")) {
            // Reuses the channel id the session remembers; when none is stored, the list simply
            // stays visible.
            String channelId = SessionStore.getInstance(activity).getLastChannelId();
            if (!TextUtils.isEmpty(channelId)) {
                rootView.setVisibility(View.INVISIBLE);
                selectChannelById(channelId);
            }
        }
    }

    private void bindHeader() {
        // The amount text is the amount, a space, and then the required genies formatted into a
        // string resource after truncation to int; direct payment leaves out the genies. The 14dip
        // size span runs from the end of the amount digits to the end of the text. If the amount
        // prints as 4.99, the span starts at index 4 and covers the space and the genies text; in
        // direct payment it covers only the space.
        currencyText.setText(preOrder.getPaymentInfo().getCurrency());
        StringBuffer amountStr = new StringBuffer();
        amountStr.append(String.valueOf(preOrder.getPaymentInfo().getAmount()));
        amountStr.append(" ");
        String genies = getString(ResUtils.getStringId(activity,
                "com_prinevia_paysdk_genies_need"));
        if (actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
            amountStr.append(String.format(genies, (int) preOrder.getAccount().getNeedGenies()));
        }

        SpannableString ss = new SpannableString(amountStr.toString());
        ss.setSpan(
                new AbsoluteSizeSpan(14, true),
                String.valueOf(preOrder.getPaymentInfo().getAmount()).length(), amountStr.toString()
                        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountText.setText(ss);
        productNameText.setText(order.getProductName());

        String name = SessionStore.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(name)) {
            userNameText.setText(name);
        }
    }

    @SuppressLint("NewApi")
    private void fillChannelList() {
        // Tracking event 102 is sent only when the pre-order carries payment info. Otherwise the
        // payment ends as PAYMENT_FAILED and no icons are built.
        TrackEvent e = new TrackEvent(102);
        if (preOrder == null || preOrder.getPaymentInfo() == null) {
            e.put(TrackKey.ExceptionMsg, "fillChannelList exception");
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            return;
        }
        Analytics.getInstance().track(e);

        List<ChannelCategory> categories = preOrder.getPaymentInfo().getCategories();
        // Each type-2 category inflates its own description and icon row into channelsInfoView,
        // and other types are ignored. channels is overwritten for each such category, so with
        // several, selection by id or index searches the last one.
        for (ChannelCategory category : categories) {
            if (category.getType() == 2) {
                channels = category.getChannels();
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                View listView = layoutInflater.inflate(
                        ResUtils.getLayoutId(activity, "com_prinevia_paysdk_channel_list"),
                        (ViewGroup) channelsInfoView);
                LinearLayout channelList = (LinearLayout) listView
                        .findViewById(ResUtils.getId(activity,
                                "com_prinevia_paysdk_channels_1"));
                TextView categoryDesc = (TextView) listView
                        .findViewById(ResUtils.getId(activity,
                                "com_prinevia_paysdk_category_info"));
                categoryDesc.setText(category.getDescription());
                for (ChannelInfo channel : channels) {
                    // Id -1 is the wallet and id -2 is skipped; neither gets an icon.
                    if (channel.getChannelId().equals(String.valueOf(-1))) {
                        walletChannel = channel;
                        continue;
                    }

                    if (channel.getChannelId().equals(String.valueOf(-2))) {
                        continue;
                    }

                    // hide channels whose SDK is missing or that do not serve the country
                    boolean isAdd = true;

                    // isAdd starts true, so ids not tested below are always shown. A tested id is
                    // dropped when a required class is missing from the classpath or its country
                    // check rejects the order's country. Ids 13, 12, 9, 8 and 15 need two classes
                    // present.
                    if (channel.getChannelId().equals(
                            String.valueOf(17))) {
                        isAdd = FortumoActivity.isAvailableInCountry(activity,
                                order.getCountry());
                    } else if (channel.getChannelId().equals(
                            String.valueOf(63))) {
                        isAdd = Utils
                                .isClassAvailable("net.metaps.sdk.Offer");
                    } else if (channel.getChannelId().equals(
                            String.valueOf(64))) {
                        isAdd = Utils.isClassAvailable("com.tapjoy.TapjoyConnect");
                    } else if (channel.getChannelId().equals(
                            String.valueOf(62))) {
                        isAdd = Utils
                                .isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity");
                    } else if (channel.getChannelId().equals(
                            String.valueOf(1))) {
                        isAdd = Utils.isClassAvailable("com.mopay.android.api.MopayActivity");
                    } else if (channel.getChannelId().equals(
                            String.valueOf(13))
                            || channel.getChannelId().equals(
                            String.valueOf(12))
                            || channel.getChannelId().equals(
                            String.valueOf(9))
                            || channel.getChannelId().equals(
                            String.valueOf(8))
                            || channel.getChannelId().equals(
                            String.valueOf(15))) {
                        isAdd = Utils.isClassAvailable("com.mimopay.Mimopay")
                                && Utils.isClassAvailable("com.mimopay.merchant.Merchant");
                    } else if (channel.getChannelId().equals(
                            String.valueOf(3))) {
                        isAdd = Utils.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity");
                    } else if (channel.getChannelId().equals(
                            String.valueOf(66))) {
                        isAdd = Easy2PayActivity.isAvailableInCountry(activity, order.getCountry());
                    } else if (channel.getChannelId().equals(
                            String.valueOf(79))) {
                        isAdd = FortumoApi.isSimCountryMatch(activity, order.getCountry());
                    }

                    if (isAdd) {
                        ImageView image = createChannelIcon(channel);
                        channelList.addView(image);
                    }
                }
            }
        }
    }

    private ImageView createChannelIcon(ChannelInfo channel) {
        // The icon is square, using the same dimension as the image loader's size, and its tag
        // carries the channel for channelClickListener.
        ImageView image = new ImageView(activity);
        image.setBackgroundResource(ResUtils.getDrawableId(activity,
                "com_mobogenie_paysdk_bg_pressed"));
        image.setTag(channel);
        image.setContentDescription(channel.getName());
        image.setOnClickListener(channelClickListener);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int width = getResources().getDimensionPixelSize(
                ResUtils.getDimenId(getActivity(),
                        "com_prinevia_paysdk_channel_image_width"));
        image.setLayoutParams(new LinearLayout.LayoutParams(width, width));

        // A bundled icon is looked up first by the URL's last path segment, lowercased with
        // Locale.US, so a URL ending in Pay.PNG uses the key pay.png. If that finds nothing, the
        // lookup uses the channel id. A mapped name whose drawable id resolves to 0 is treated
        // like no mapping.
        Uri uri = Uri.parse(channel.getIconUrl());
        String iconUrlPath = "";
        if (uri != null && !TextUtils.isEmpty(uri.getLastPathSegment())) {
            iconUrlPath = uri.getLastPathSegment().toLowerCase(Locale.US);
        }

        int resId = 0;
        String bgRes = IconMap.iconByFileName.get(iconUrlPath);
        if (!TextUtils.isEmpty(bgRes)) {
            resId = ResUtils.getDrawableId(activity, bgRes);
        } else {
            bgRes = IconMap.iconByChannelId.get(channel.getChannelId());
            if (!TextUtils.isEmpty(bgRes)) {
                resId = ResUtils.getDrawableId(activity, bgRes);
            }
        }

        // no bundled icon: load it from the icon URL
        if (resId == 0) {
            imageLoader.loadImage(channel.getIconUrl(), image);
        } else {
            image.setImageResource(resId);
        }
        return image;
    }

    private void setupWalletRow() {
        // Skipped when the pre-order listed no wallet channel, which leaves balanceText null.
        // Otherwise the row is added to channelsInfoView after the icon rows. The starting balance
        // is the pre-order's, truncated, so 12.9 becomes 12.
        if (walletChannel == null) {
            return;
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View walletView = layoutInflater.inflate(
                ResUtils.getLayoutId(activity, "com_prinevia_paysdk_wallet_payment"),
                (ViewGroup) channelsInfoView);
        View walletLayout = walletView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_banlance_root"));
        walletLayout.setOnClickListener(walletClickListener);

        walletView.findViewById(
                ResUtils.getId(activity, "com_prinevia_paysdk_topup_root"))
                .setOnClickListener(topUpClickListener);

        balanceText = (TextView) walletView.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_banlenth"));
        balance = (int) preOrder.getAccount().getBalance();

        updateBalanceText();
    }

    private void updateBalanceText() {
        // Builds the balance followed by a space and the genies label. For example, 120 gets a red
        // bold span over indices 0 to 3, while a zero or negative balance gets no styling.
        String genies = activity.getResources().getString(
                ResUtils.getStringId(activity, "com_prinevia_paysdk_genies"));
        String balanceString = String.valueOf(balance);
        SpannableString spannableString = new SpannableString(balanceString
                + " " + genies);
        if (balance > 0) {
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0,
                    balanceString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString
                    .setSpan(
                            new StyleSpan(android.graphics.Typeface.BOLD),
                            0,
                            balanceString.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (balanceText != null)
            balanceText.setText(spannableString);
    }

    private void onChannelClicked(ChannelInfo channelInfo) {
        ((PrineViaMainActivity) activity).startPaymentChannel(channelInfo,
                preOrder);

        String channelId = channelInfo.getChannelId();
        if (!KEEP_OPEN_CHANNEL_IDS.contains(channelId)) {
            dismiss();
        }
    }

    private void selectChannelById(String channelId) {
        // Searches the channels by getId(), not getChannelId(). If fillChannelList set no list,
        // the first category's channels are used. A match is tagged user_click for pay actions and
        // top_up otherwise. A miss shows the list for pay actions and fails the payment otherwise,
        // as does an empty or missing list.
        if (channels == null) {
            List<ChannelCategory> categories = preOrder.getPaymentInfo().getCategories();
            if (categories != null && categories.size() > 0) {
                channels = categories.get(0).getChannels();
            }
        }

        if (channels != null && channels.size() > 0) {
            ChannelInfo found = null;
            for (ChannelInfo channel : channels) {
                if (channel.getId().equals(channelId)) {
                    found = channel;
                    break;
                }
            }

            if (found != null) {
                found.setSource(actionCode == PrineVia.ACTION_CODE_PAY ? "user_click"
                        : "top_up");
                onChannelClicked(found);
            } else {
                if (actionCode == PrineVia.ACTION_CODE_PAY) {
                    rootView.setVisibility(View.VISIBLE);
                } else {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }
        } else {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    private void selectChannelByIndex(int index) {
        // Called with index 0 for mobile actions. The channel must have status 0, or the list is
        // shown for manual choice. Ids 17, 79 and 66 start only when their country check passes
        // for the order's country, and otherwise the list is shown; other ids start directly. Each
        // automatic start is tagged easy_pay. An index past the end of the list fails the payment.
        if (channels == null) {
            List<ChannelCategory> categories = preOrder.getPaymentInfo().getCategories();
            if (categories != null && categories.size() > 0) {
                channels = categories.get(0).getChannels();
            }
        }

        if (channels != null && channels.size() > index) {
            if (channels.get(index).getStatus() == 0) {
                ChannelInfo channelInfo = channels.get(index);

                if (channelInfo.getChannelId().equals(
                        String.valueOf(17))) {
                    if (!FortumoActivity.isAvailableInCountry(activity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setSource("easy_pay");
                        onChannelClicked(channelInfo);
                    }
                } else if (channelInfo.getChannelId().equals(
                        String.valueOf(79))) {
                    if (!FortumoApi.isSimCountryMatch(activity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setSource("easy_pay");
                        onChannelClicked(channelInfo);
                    }
                } else if (channelInfo.getChannelId().equals(
                        String.valueOf(66))) {
                    if (!Easy2PayActivity.isAvailableInCountry(activity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setSource("easy_pay");
                        onChannelClicked(channelInfo);
                    }
                } else {
                    channelInfo.setSource("easy_pay");
                    onChannelClicked(channelInfo);
                }
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
        } else {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    public void showChannelFragment(Bundle args) {
        // The root view is made visible because automatic selection may have hidden it. args must
        // hold the chosen ChannelInfo under the key channel. The container lookup uses
        // channelsArea's own id, and View.findViewById returns the view itself on a match, so each
        // form is built in channelsArea.
        rootView.setVisibility(View.VISIBLE);
        ChannelInfo clickItem = (ChannelInfo) args
                .getSerializable("channel");
        String channelId = clickItem.getChannelId();
        if (channelId.equals(String.valueOf(46))) {
            currentChannelFragment = new CarrierPaymentFragment(activity, channelsArea
                    .findViewById(ResUtils.getId(activity,
                            "com_prinevia_paysdk_channels_area")), args);
        } else if (channelId.equals(String
                .valueOf(13))
                || channelId.equals(String
                .valueOf(12))
                || channelId.equals(String
                .valueOf(9))
                || channelId.equals(String
                .valueOf(8))
                || channelId.equals(String
                .valueOf(15))) {
            currentChannelFragment = new GenericPaymentFragment(activity, channelsArea
                    .findViewById(ResUtils.getId(activity,
                            "com_prinevia_paysdk_channels_area")), args);
        } else if (channelId.equals(String
                .valueOf(40))
                || channelId.equals(String
                .valueOf(42))
                || channelId.equals(String
                .valueOf(41))
                || channelId.equals(String
                .valueOf(43))) {
            currentChannelFragment = new MolPaymentFragment(activity, channelsArea
                    .findViewById(ResUtils.getId(activity,
                            "com_prinevia_paysdk_channels_area")), args);
        }
    }

    /**
     * The host activity must be a PrineViaMainActivity, or this cast throws.
     */
    private void finishWithError(PaymentErrorCode reason) {
        ((PrineViaMainActivity) activity).finishWithError(reason);
    }

    /**
     * Does nothing. The fragment is made non-cancelable in onCreateView, and back presses go to
     * its key listener instead.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    public void refreshBalance() {
        // Queries only when the session holds a token; otherwise the balance keeps its last value.
        // The result arrives asynchronously and is dropped if the fragment has lost its activity
        // by then. A failed query also leaves the old value.
        BalanceRequest balanceRequest = new BalanceRequest();
        String token = SessionStore.getInstance(activity).getToken();
        if (!TextUtils.isEmpty(token)) {
            balanceRequest.setToken(token);
            new BalanceQueryTask(activity) {

                @Override
                protected void onPreRun() {
                    super.onPreRun();
                }

                @Override
                protected void onPostRun(Integer result) {
                    super.onPostRun(result);
                    if (PaymentChannelDialogFragment.this.activity == null) {
                        return;
                    }
                    balance = result;
                    updateBalanceText();
                };

                @Override
                protected void onFailedRun(PaymentException errorType) {
                    super.onFailedRun(errorType);
                };

            }.execute(balanceRequest);
        }
    }

    private void topUp() {
        // The picker is dismissed before PrineVia's top-up starts with the same order. A failed
        // top-up is ignored here. A successful one only shows a toast that separates processing
        // from completed, and the balance is not updated here.
        dismiss();
        PrineVia.getInstance().topUp(activity, order, new TopUpResultCallback() {
            @Override
            public void onTopUpFailed(PaymentErrorCode reason) {
            }

            @Override
            public void onTopUpSuccess(PaymentResult result) {
                if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {
                    Toast.makeText(
                            PaymentChannelDialogFragment.this.activity,
                            ResUtils.getStringId(
                                    PaymentChannelDialogFragment.this.activity,
                                    "com_prinevia_paysdk_recharge_processing"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            PaymentChannelDialogFragment.this.activity,
                            ResUtils.getStringId(
                                    PaymentChannelDialogFragment.this.activity,
                                    "com_prinevia_paysdk_recharge_successful"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private String formatGenies(int coinFee) {
        // Joins a count, a space and the genies label, so 30 gives 30 followed by that label.
        return coinFee
                + " "
                + getString(ResUtils.getStringId(activity,
                "com_prinevia_paysdk_genies"));
    }

    /**
     * 显示安全确认框
     */
    private void showWalletConfirmDialog() {
        // OK starts the wallet channel straight through the host without going through
        // onChannelClicked. So no source tag or keep-open rule is applied, and this fragment is
        // not dismissed. Cancel only closes the dialog.
        final Dialog dialog = new Dialog(activity, ResUtils.getStyleId(
                activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResUtils.getLayoutId(activity,
                "com_prinevia_paysdk_makesure_dialog"));

        TextView textView = (TextView) dialog.findViewById(ResUtils
                .getId(activity, "com_prinevia_paysdk_text"));
        textView.setText(ResUtils.getStringId(activity,
                "com_prinevia_paysdk_string_wallet_make_sure"));

        Button okBtn = (Button) dialog.findViewById(ResUtils.getId(activity,
                "com_mobogenie_mimo_btn_ok"));
        Button cancelBtn = (Button) dialog.findViewById(ResUtils.getId(activity,
                "com_mobogenie_mimo_btn_cancel"));

        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((PrineViaMainActivity) activity).startPaymentChannel(
                        walletChannel, preOrder);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 余额不足
     */
    private void showInsufficientBalanceDialog() {
        // Shown after the wallet click has dismissed the picker. availableTxt gets the balance,
        // and needTxt gets the required amount truncated to int, so 7.5 prints as 7.
        final Dialog dialog = new Dialog(activity, ResUtils.getStyleId(
                activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResUtils.getLayoutId(activity,
                "com_prinevia_paysdk_insufficient_balance"));

        Button logInBtn = (Button) dialog.findViewById(ResUtils.getId(activity,
                "com_mobogenie_mimo_btn_login"));
        Button topUpBtn = (Button) dialog.findViewById(ResUtils.getId(activity,
                "com_mobogenie_mimo_btn_topup"));
        TextView availableTxt = (TextView) dialog.findViewById(ResUtils
                .getId(activity, "com_prinevia_paysdk_need_genies"));
        TextView needTxt = (TextView) dialog.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_balance"));
        ImageView close = (ImageView) dialog.findViewById(ResUtils.getId(activity,
                "com_prinevia_paysdk_dialog_dismiss"));

        // Log-in is offered only while no user is signed in.
        if (!SessionStore.getInstance(activity).needsLogin()) {
            logInBtn.setVisibility(View.GONE);
        }

        String txt = getString(ResUtils.getStringId(activity,
                "com_prinevia_paysdk_available_balance"))
                + formatGenies(balance);
        availableTxt.setText(txt);

        txt = getString(ResUtils.getStringId(activity,
                "com_prinevia_paysdk_need_genies"))
                + formatGenies((int) preOrder.getAccount().getNeedGenies());

        needTxt.setText(txt);

        // Closing cancels rather than dismisses, so the cancel listener below asks the host to
        // show the payment dialog again.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Log-in dismisses without cancelling, so the host is not asked to show the payment dialog
        // again. The user center opens with 1 where the header's user-center link passes 0.
        logInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UserCenterActivity.start(activity, preOrder.getAccount()
                                .getAppId(), preOrder.getAccount().getUserId() + "",
                        preOrder.getAccount().getAccessToken(), 1, order.getCountry(),
                        preOrder.getAccount().getMerchantId(), preOrder.getAccount().getSignature());
            }
        });
        // topUp() dismisses the already hidden picker and starts the top-up. The host is then
        // asked to show the payment dialog, and the instanceof check skips that for other hosts.
        topUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topUp();
                dialog.dismiss();
                if (activity instanceof PrineViaMainActivity) {
                    ((PrineViaMainActivity) activity)
                            .showPaymentDialog();
                }

            }
        });

        // Runs for the close icon and for the back key, since the dialog is made cancelable below.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity instanceof PrineViaMainActivity) {
                    ((PrineViaMainActivity) activity)
                            .showPaymentDialog();
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }
}
