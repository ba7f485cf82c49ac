/*
 * Static helpers for an Android mail client: they build per-account storage paths under the public
 * Downloads folder, classify attachments as images, videos or icon types, set up WebViews, pick
 * name colors, compose avatar bitmaps and look up self-note group ids. Every per-account path
 * helper builds on getSolnerioDirectory, which turns the address into a folder name through
 * emailToId, so one account's downloads, sent attachments and voice files share one tree. An
 * avatar comes from a contact photo, then a bundled drawable matched by mail domain, then a letter
 * bitmap, and can be cropped to a circle. Two lazily built static maps, domain to avatar drawable
 * and extension to icon drawable, hold state shared across calls, along with one reused
 * BitmapFactory.Options object.
 */
package com.solnerio.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.helper.ContactsHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.Member;
import com.solnerio.widget.CircularImageView;
import com.wemail.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class SolnerioUtil {
    private final static String TAG = "SolnerioUtil";
    /**
     * Name of the voice subfolder that getVoiceFilePath appends to an account's directory.
     */
    public static final String VOICE_DIR_NAME = "Voice";
    // Avatar default colors, not including white
    public static final int[] AVATAR_BG_COLOR_ARRAY = {-8675370, -1083518, -5532478, -20357, -8538247, -1600071,
            -7629889, -5143689, -1524634, -8800811, -1410715, -5742139,
            -11947632, -2466143, -7297356, -1744531, -8148373, -8941329,
            -4227993, -2725691, -3426994, -7944609, -6907480, -7309329,
            -1018974, -10709072, -5399443, -8678172, -7117633, -10831490,
            -6846085, -10256942, -1207728, -7818574, -1018167
    };
    /**
     * Holds the same 35 entries as AVATAR_BG_COLOR_ARRAY plus one extra first entry, 36 in all;
     * getNameColor and getNameHtmlColor index it by the name's hash.
     */
    public static final int[] NAME_COLOR_ARRAY = {-3684409,
            -8675370, -1083518, -5532478, -20357, -8538247, -1600071,
            -7629889, -5143689, -1524634, -8800811, -1410715, -5742139,
            -11947632, -2466143, -7297356, -1744531, -8148373, -8941329,
            -4227993, -2725691, -3426994, -7944609, -6907480, -7309329,
            -1018974, -10709072, -5399443, -8678172, -7117633, -10831490,
            -6846085, -10256942, -1207728, -7818574, -1018167
    };

    /**
     * Maps a mail domain suffix to a drawable id. It stays null until getInternalAvatar builds it
     * under a class lock; being volatile, other threads see the whole map once the reference is
     * set.
     */
    private static volatile HashMap<String, Integer> avatarResources;
    /**
     * Maps a lower-case file extension to an icon drawable id; it is filled on the first
     * getDefaultFileIconResource call, without any locking.
     */
    private static HashMap<String, Integer> sFileIconResources;

    /**
     * Lower-case suffixes checked by isVideoFile.
     */
    private static final String[] videoFileExtensions = new String[]{"3gp", "mp4"};
    /**
     * Returns Downloads/SolneRio/<id>/. An empty or null address maps to an empty id, so every such
     * account shares "SolneRio//".
     */
    public static String getSolnerioDirectory(String emailAddress) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/SolneRio/"
                + emailToId(emailAddress) + "/";
    }

    /**
     * Entries are upper case, so callers upper-case a subtype or extension before looking it up.
     */
    static String[] sAndroidSupportedImageDecodeFormat = new String[]{"JPEG", "JPG", "GIF", "PNG", "BMP"};
    static List<String> sAndroidSupportedImageFormatList = Arrays.asList(sAndroidSupportedImageDecodeFormat);
    /**
     * One shared options object, reused by both avatar builders below.
     */
    static BitmapFactory.Options decodeResOption = new BitmapFactory.Options();

    /**
     * Returns true only when the name starts with the exact, case-sensitive prefix shown; a null
     * name gives false.
     */
    public static boolean isWeMailVoice(String fileName) {
        if (fileName == null) {
            return false;
        }

        return fileName.startsWith("WeMail-VoiceFile");
    }

    /**
     * Appends the voice folder to the account directory; that directory already ends with "/", so
     * the result holds a doubled slash before the folder name.
     */
    public static String getVoiceFilePath(String emailAccount) {
        return getSolnerioDirectory(emailAccount).toString() + "/" + VOICE_DIR_NAME;
    }

    /**
     * Shared by all accounts, unlike the other paths here, and used by getAvatarCacheKey as its
     * root.
     */
    public static String getAvatarFilePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/SolneRio/Avatar";
    }

    /**
     * Ignores any file name and returns the same folder as the three-argument getDownloadFilePath,
     * group name standing in for the attachment name.
     */
    public static String getImageFilePath(String emailAccount, String groupName, long emailId) {
        return getDownloadFilePath(emailAccount, groupName, emailId).toString();
    }

    /**
     * FilenameUtils.getName keeps only the last path segment, so a name such as "a/b/c.png" lands
     * as "c.png" in the download folder.
     */
    public static String getImageFilePath(String emailAccount, String groupName, long emailId, String fileName) {
        return getDownloadFilePath(emailAccount, groupName, emailId) + "/" + FilenameUtils.getName(fileName);
    }

    public static boolean isImageFile(Attachment attachment) {

        // The attachment must be non-null; its mime type and name go to the string overload.
        return isImageFile(attachment.getMimeType(), attachment.getName());
    }

    /**
     * A mime type starting with "image" or "IMAGE" wins at once; any other case such as
     * "Image/png" falls through to the extension check. With no mime type and no name the answer
     * is false; otherwise only the extension decides, so a non-image mime type still passes for
     * "x.png".
     */
    public static boolean isImageFile(String mimeType, String fileName) {
        if (!TextUtils.isEmpty(mimeType) && mimeType != null && (mimeType.startsWith("IMAGE") || mimeType.startsWith("image"))) {
            return true;
        } else if (TextUtils.isEmpty(mimeType) && TextUtils.isEmpty(fileName)) {
            return false;
        }
        return isAndroidSupportedImageDecodeFormat(fileName);
    }

    public static boolean isAndroidSupportedImageDecodeFormat(Attachment attachment) {
        return isAndroidSupportedImageDecodeFormat(attachment.getMimeType(), attachment.getName());
    }

    /**
     * Parses the mime type with javax.mail ContentType and accepts it when the upper-cased subtype
     * is in the format list, e.g. "image/jpeg" gives "JPEG" and true. Only the subtype is
     * compared, the primary type is not. On a parse failure the error is logged and, as for an
     * unlisted subtype, the file name's extension decides.
     */
    public static boolean isAndroidSupportedImageDecodeFormat(String mimeType, String name) {
        try {
            ContentType contentType = new ContentType(mimeType);
            String subType = contentType.getSubType();
            if (subType != null && sAndroidSupportedImageFormatList.contains(subType.toUpperCase())) {
                return true;
            }
        } catch (ParseException e) {
            LogReport.e(TAG, "isAndroidSupportedImageDecodeFormat parse exception:" + e.getMessage());
        }
        return isAndroidSupportedImageDecodeFormat(name);
    }

    /**
     * FilenameUtils.getExtension returns the text after the last dot, e.g. "photo.JpG" gives
     * "JpG", which upper-cases to "JPG" and matches. Empty names and names without an extension
     * give false.
     */
    public static boolean isAndroidSupportedImageDecodeFormat(String fileName) {

        if (!TextUtils.isEmpty(fileName)) {
            String fileSuffix = FilenameUtils.getExtension(fileName);
            if (!TextUtils.isEmpty(fileSuffix) && sAndroidSupportedImageFormatList.contains(fileSuffix.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name must be non-null. The lower-cased name is compared by its ending alone, with no dot
     * required, so "CLIP.MP4" matches "mp4".
     */
    public static boolean isVideoFile(String fileName) {
        for (String extension : videoFileExtensions) {
            if (fileName.toLowerCase().endsWith(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return attachments directory path for given email id and attachment name
     */
    public static String getDownloadFilePath(String emailAccount, String attachName, long uidSt) {
        // Null and empty names map to one folder. The folder is the absolute hash of the name
        // joined to the uid, e.g. uid 42 gives "<hash>_42", so the same attachment name under
        // different uids stays apart.
        String pathIdentifyByName = (TextUtils.isEmpty(attachName) ? "" : attachName);
        String folder = String.valueOf(Math.abs(pathIdentifyByName.hashCode())) + "_" + String.valueOf(uidSt);
        // The result ends with "/", which the four-argument overload relies on when it appends the
        // file name directly.
        return (getSolnerioDirectory(emailAccount) + "/" + folder + "/").toString();
    }

    /**
     * Return sending attachment path
     */
    public static String getSendingFilePath(String emailAccount, long emailUid, String fileName) {
        // Outgoing files go to a "p"-prefixed folder, e.g. uid 7 gives "p7", which keeps them
        // apart from the "<hash>_<uid>" download folders.
        String folder = "p" + String.valueOf(emailUid);
        return (getSolnerioDirectory(emailAccount) + "/" + folder + "/" + FilenameUtils.getName(fileName)).toString();

    }

    /**
     * Return sending attachments directory path for given email id
     */
    public static String getSendingAttachmentDirectory(String emailAccount, long emailUid) {
        // Same "p"-prefixed folder as getSendingFilePath, without a trailing slash or file name.
        String folder = "p" + String.valueOf(emailUid);
        return (getSolnerioDirectory(emailAccount) + "/" + folder).toString();
    }

    /**
     * Return the path of the given attachment file for given email id
     */
    public static String getDownloadFilePath(String senderEmail, String accountName, long emailId, String attachName) {
        // The three-argument result already ends with "/", so only the bare file name is appended.
        return (getDownloadFilePath(senderEmail, accountName, emailId) + FilenameUtils.getName(attachName)).toString();
    }

    /**
     * Return sent attachments directory path for given email id
     */
    public static String getSentAttachmentDirectory(String senderEmail, String senderName, long emailId) {
        // Builds the same "<hash>_<id>" folder name as getDownloadFilePath, but without the
        // trailing slash.
        String pathIdentifyByName = (TextUtils.isEmpty(senderName) ? "" : senderName);
        String folder = String.valueOf(Math.abs(pathIdentifyByName.hashCode())) + "_" + String.valueOf(emailId);
        return (getSolnerioDirectory(senderEmail) + "/" + folder).toString();
    }

    public static String emailToId(String emailAddress) {
        return TextUtils.isEmpty(emailAddress) ? "" : emailAddress.replace("@", "-a-").replace(".", "-d-");
    }

    /**
     * The list is always cleared first, so a null or empty array leaves it empty. Otherwise it
     * receives one Member per address in order, from the personal name, which may be null, and the
     * bare address.
     */
    public static void fillMemberWithAddress(InternetAddress[] address, ArrayList<Member> emailList) {
        if (address != null && address.length != 0) {
            emailList.clear();
            for (int i = 0; i < address.length; i++) {
                String key = address[i].getAddress();
                emailList.add(new Member(address[i].getPersonal(), key));
            }
        } else {
            emailList.clear();
        }
    }

    /**
     * Same clearing rule as fillMemberWithAddress, but keeps only the bare address string of each
     * entry.
     */
    private static void fillEmailWithAddress(InternetAddress[] address, ArrayList<String> emailList) {

        if (address != null && address.length != 0) {
            emailList.clear();
            for (int i = 0; i < address.length; i++) {
                emailList.add(address[i].getAddress());
            }

        } else {
            emailList.clear();
        }
    }

    /**
     * Parses a comma-separated address string into the given list. On an AddressException the list
     * is not touched, so it keeps its earlier contents; the error is reported and false is
     * returned.
     */
    public static boolean parseEmailAddressFromTextBoxes(String emailAddress, ArrayList<String> toEmail) {
        boolean ret = true;
        try {
            InternetAddress[] address = InternetAddress.parse(emailAddress);
            SolnerioUtil.fillEmailWithAddress(address, toEmail);
        } catch (AddressException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            ret = false;
        }
        return ret;
    }

    public static boolean isSingleColumnLayoutSupported() {
        // True only for API levels 8, 9 and 10.
        return (Build.VERSION.SDK_INT > 7) && (Build.VERSION.SDK_INT < 11);
    }

    /**
     * Sets the WebView up for script-enabled, non-zoomable, non-scrolling display. Only a
     * WebChromeClient is set, no WebViewClient.
     */
    public static void initWebViewForBubble(final WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webView.setClickable(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    /**
     * Flip views use exactly the bubble setup.
     */
    public static void initWebViewForFlipView(final WebView webView) {
        initWebViewForBubble(webView);
    }

    /**
     * Starting at scale 1, in percent, together with overview mode and a wide viewport makes the
     * page open zoomed out to fit the view. Scroll bars are hidden only when zoom is off, and the
     * software layer keeps rendering off hardware acceleration.
     */
    public static void initWebViewForListView(final WebView webView, boolean enableZoom) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(enableZoom);
        webSettings.setBuiltInZoomControls(enableZoom);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);

        webView.setClickable(false);

        if (!enableZoom) {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Sets up the given WebView for showing the detail content of a mail.
     */
    public static void initWebViewForDetailContet(WebView webView, boolean isInList) {
        // Both branches turn on overview mode and a wide viewport. Before KitKat the layout is
        // NORMAL with an initial scale of 1 percent; from KitKat on, TEXT_AUTOSIZING is used, a
        // layout algorithm first offered at that API level.
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webView.setInitialScale(1);

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        } else {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
    }

    public static DisplayImageOptions getContactPhotoOption() {
        // Universal Image Loader shows the anonymous drawable while a contact photo loads and
        // keeps results in memory and disc caches.
        int defaultAvatarId = R.drawable.anonymous;
        return new DisplayImageOptions.Builder().showImageOnLoading(defaultAvatarId).cacheInMemory(true).cacheOnDisc(true)
                .build();
    }

    /**
     * Masks off the alpha byte so the color can be written as an HTML RGB value. The remainder is
     * taken before Math.abs, so the index is never negative.
     */
    public static int getNameHtmlColor(String name) {
        // Picks the same array entry as getNameColor, e.g. a hash of -40 gives -40 % 36 = -4 and
        // index 4.
        return NAME_COLOR_ARRAY[Math.abs(name.hashCode() % NAME_COLOR_ARRAY.length)] & 0xffffff;
    }

    public static int getNameColor(String name) {
        // Same name always gives the same color; names whose hashes share a remainder modulo 36
        // share a color.
        return NAME_COLOR_ARRAY[Math.abs(name.hashCode() % NAME_COLOR_ARRAY.length)];
    }

    public static Drawable getActionBarAvatarDrawable(Context context, Member member) {
        // The letter font is sized from the width, e.g. a 100 px width gives (int) 64.8 = 64 px.
        int avatarWidth = context.getResources().getDimensionPixelSize(R.dimen.action_bar_avatar_width);
        int avatarHeight = context.getResources().getDimensionPixelSize(R.dimen.action_bar_avatar_height);
        Bitmap bitmap = SolnerioUtil.getAvatarBitmap(context, member, avatarWidth, avatarHeight, (int) (avatarWidth * 0.648),
                true);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap getAvatarBitmap(Member member) {
        // Uses the application context and the group-row dimensions, and always asks for a circle.
        Context context = SolnerioApplication.getInstance();
        int avatarWidth = context.getResources().getDimensionPixelSize(R.dimen.group_row_avatar_width);
        int avatarHeight = context.getResources().getDimensionPixelSize(R.dimen.group_row_avatar_height);
        int avatarFontSize = context.getResources().getDimensionPixelSize(R.dimen.group_row_avatar_font_size);

        return getAvatarBitmap(context, member, avatarWidth, avatarHeight, avatarFontSize, true);
    }

    public static Bitmap getAvatarBitmap(Context context, Member member, int avatarWidth, int avatarHeight, int avatarFontSize,
            boolean isCircle) {
        // Sources are tried in order: the contact photo for the member's address, then a bundled
        // avatar matched by domain, then a letter bitmap built from name and email. The last step
        // means this method does not give up with null on the letter path, and a circle crop with
        // radius half the width is applied last.
        String email = member.getEmail();
        Bitmap bitmap = ContactsHelper.getContactPhotoBitmap(context, email, avatarWidth, avatarHeight);
        if (bitmap == null) {
            // find from internal avatar
            int internalAvatar = SolnerioUtil.getInternalAvatar(member.getEmail());
            if (internalAvatar >= 0) {
                // These out sizes are set on a shared static Options object that is never passed
                // to decodeResource; the decoded avatar is scaled to the requested size below.
                decodeResOption.outWidth = avatarWidth;
                decodeResOption.outHeight = avatarHeight;
                bitmap = BitmapFactory.decodeResource(context.getResources(), internalAvatar);
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, avatarWidth, avatarHeight, true);
                }
            }
        }
        if (bitmap == null) {
            // Make a capital letter bitmap
            bitmap = ImageUtil.getLetterAvatarBitmap(member.getName(), member.getEmail(), avatarWidth, avatarHeight,
                    avatarFontSize);
        }

        if (isCircle) {
            bitmap = CircularImageView.getCroppedBitmap(bitmap, avatarWidth / 2);
        }
        return bitmap;
    }

    public static Bitmap getContactAvatarBitmap(Context context, Member member,String uri, int avatarWidth, int avatarFontSize,
                                         boolean isCircle) {
        // Unlike getAvatarBitmap, the image is square, sized by width alone, loaded from a contact
        // photo URI, and has no letter fallback; when neither the URI photo nor a domain avatar
        // exists the method returns null, and avatarFontSize is not read.
        Bitmap bitmap = ContactsHelper.getContactPhotoBitmapWithUri(context, uri, avatarWidth, avatarWidth);
        if (bitmap == null) {
            // find from internal avatar
            int internalAvatar = SolnerioUtil.getInternalAvatar(member.getEmail());
            if (internalAvatar >= 0) {
                decodeResOption.outWidth = avatarWidth;
                decodeResOption.outHeight = avatarWidth;
                bitmap = BitmapFactory.decodeResource(context.getResources(), internalAvatar);
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, avatarWidth, avatarWidth, true);
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        if (isCircle) {
            bitmap = CircularImageView.getCroppedBitmap(bitmap, avatarWidth / 2);
        }
        return bitmap;
    }

    public static String getAvatarCacheKey(Member member, int size) {
        return String.format("%s/%d/%s_%d.png", SolnerioUtil.getAvatarFilePath(), size, SolnerioUtil.emailToId(member.getEmail()),
                member.getName().hashCode());
    }

    public static Bitmap getAvatarBitmap(Context context, Member member, int avatarWidth, int avatarHeight, int avatarFontSize,
            int bgColor, int padding) {
        Bitmap bitmap = null;
        // The avatar is drawn inside the padding, e.g. a 100 px square with 10 px padding gives an
        // 80 px circle drawn at (10, 10) on a 100 px ARGB_8888 canvas filled with bgColor.
        int factWidth = avatarWidth - padding * 2;
        int factHeight = avatarHeight - padding * 2;
        bitmap = getAvatarBitmap(context, member, factWidth, factHeight, avatarFontSize, true);
        bitmap = CircularImageView.getCroppedBitmap(bitmap, factWidth / 2);
        Bitmap pictureBmp = Bitmap.createBitmap(avatarWidth, avatarHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pictureBmp);
        canvas.drawColor(bgColor);
        canvas.drawBitmap(bitmap, padding, padding, null);
        return pictureBmp;
    }

    public static Bitmap getGroupAvatarBitmap(List<Member> membersList) {
        // Uses the application context and the group-row dimensions, and circles the combined
        // image.
        Context context = SolnerioApplication.getInstance();
        int avatarWidth = context.getResources().getDimensionPixelSize(R.dimen.group_row_avatar_width);
        int avatarHeight = context.getResources().getDimensionPixelSize(R.dimen.group_row_avatar_height);
        return getGroupAvatarBitmap(context, membersList, avatarWidth, avatarHeight, true);
    }

    public static Bitmap getGroupAvatarBitmap(Context context, List<Member> membersList, int avatarWidth, int avatarHeight,
            boolean isCircle) {
        // Load member avatar first
        int size = membersList.size();
        // At most the first three members are drawn; the array is sized to min(size, 3) and the
        // loop stops once it is full. Each member image is square-less (width and height as
        // given), not circled, with a font of 0.4 of the width, e.g. 50 px for a 125 px avatar;
        // ImageUtil then combines them.
        Bitmap[] bitmaps = new Bitmap[size > 3 ? 3 : size];
        int index = 0;
        for (Member member : membersList) {
            int fontSize = (int) (avatarWidth * 0.4);
            bitmaps[index++] = SolnerioUtil.getAvatarBitmap(context, member, avatarWidth, avatarHeight, fontSize, false);
            if (index >= bitmaps.length) {
                break;
            }
        }

        return ImageUtil.getGroupAvatarBitmap(bitmaps, avatarWidth, avatarHeight, isCircle);
    }

    public static Bitmap getAllAccountsAvatar(Context context, Account[] accounts, int avatarSize) {
        List<Member> list = new ArrayList<Member>();
        // Only the first three accounts become members, matching the three-image limit in
        // getGroupAvatarBitmap, and the result is square and circled.
        int actualSize = accounts.length > 3 ? 3 : accounts.length;
        for (int i = 0; i < actualSize; ++i) {
            list.add(new Member(accounts[i].getDisplayName(), accounts[i].getEmail()));
        }

        return getGroupAvatarBitmap(context, list, avatarSize, avatarSize, true);
    }

    private static void initAvatar() {
        // Reads one avatar name per line from the asset "avatar-list.txt", looks up the drawable
        // "avatar_<name>" by identifier and stores it under the domain key built by
        // convertNameToUrl. An IOException is swallowed, and whatever was read so far is still
        // published.
        AssetManager am = SolnerioApplication.getInstance().getAssets();
        HashMap<String, Integer> resources = new HashMap<String, Integer>();
        BufferedReader reader = null;
        try {
            InputStream fis = am.open("avatar-list.txt");
            reader = new BufferedReader(new InputStreamReader(fis));
            String avatarName;
            while ((avatarName = reader.readLine()) != null) {
                String item = "avatar_" + avatarName;
                int id = SolnerioApplication.getInstance().getResources()
                        .getIdentifier(item, "drawable", SolnerioApplication.getInstance().getPackageName());
                // replace _ back to . with some exception
                String newAvatarName = convertNameToUrl(avatarName);
                resources.put(newAvatarName, id);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Published only after the loop, so getInternalAvatar never sees a map that is still being
        // filled.
        avatarResources = resources;
    }

    private static String convertNameToUrl(String avatarName) {
        // Every underscore becomes a dot, e.g. "x_y_z" gives "x.y.z"; a name with no underscore
        // gets ".com" appended, e.g. "abc" gives "abc.com".
        if (avatarName.contains("_")) {
            return avatarName.replaceAll("_", ".");
        }
        return avatarName + ".com";
    }

    /**
     * Builds the avatar map on first use with double-checked locking, then returns the drawable id
     * whose key is a domain suffix of the email, or -1 when none matches. The field is volatile
     * and is assigned only after the map is filled.
     */
    public static int getInternalAvatar(String email) {
        if (avatarResources == null) {
            synchronized (SolnerioUtil.class) {
                if (avatarResources == null) {
                    // The map is filled first and assigned afterwards, so other threads never
                    // scan a map that is still partly filled.
                    initAvatar();
                }
            }
        }

        Integer avatar = null;
        // Every entry is checked and a later match overwrites an earlier one, so with several
        // matching keys the winner depends on HashMap iteration order. The email must be non-null.
        for (Map.Entry<String, Integer> entry : avatarResources.entrySet()) {
            String key = entry.getKey();
            // Make sure key appears in the email address
            if (email.contains(key)) {
                // Make sure the prefix of key is @ or .
                int index = email.indexOf(key) - 1;
                if (index >= 0) {
                    if (email.charAt(index) == '@' || email.charAt(index) == '.') {
                        avatar = avatarResources.get(key);
                    }
                }
            }
        }

        return avatar != null ? avatar : -1;
    }

    /**
     * Builds the map on first call; later calls return the same instance.
     */
    private static HashMap<String, Integer> getFileIconResourceMapping() {
        if (sFileIconResources == null) {
            initFileIconResourceMapping();
        }

        return sFileIconResources;
    }

    /**
     * Several extensions share one icon, such as doc and docx, htm and html, jpg and jpeg, ppt and
     * pptx. Keys are lower case because lookups lower-case the extension.
     */
    private static void initFileIconResourceMapping() {
        if (sFileIconResources == null) {
            sFileIconResources = new HashMap<String, Integer>();
        }

        sFileIconResources.put("3gp", R.drawable.icon_menu_3gp);
        sFileIconResources.put("aac", R.drawable.icon_menu_aac);
        sFileIconResources.put("ai", R.drawable.icon_menu_ai);
        sFileIconResources.put("aiff", R.drawable.icon_menu_aiff);
        sFileIconResources.put("apk", R.drawable.icon_menu_apk);
        sFileIconResources.put("avi", R.drawable.icon_menu_avi);
        sFileIconResources.put("mov", R.drawable.icon_menu_mov);
        sFileIconResources.put("vob", R.drawable.icon_menu_vob);
        sFileIconResources.put("wmv", R.drawable.icon_menu_wmv);
        sFileIconResources.put("bmp", R.drawable.icon_menu_bmp);
        sFileIconResources.put("c", R.drawable.icon_menu_c);
        sFileIconResources.put("cpp", R.drawable.icon_menu_cpp);
        sFileIconResources.put("css", R.drawable.icon_menu_css);
        sFileIconResources.put("dat", R.drawable.icon_menu_dat);
        sFileIconResources.put("dmg", R.drawable.icon_menu_dmg);
        sFileIconResources.put("doc", R.drawable.icon_menu_doc);
        sFileIconResources.put("docx", R.drawable.icon_menu_doc);
        sFileIconResources.put("dotx", R.drawable.icon_menu_dotx);
        sFileIconResources.put("dwg", R.drawable.icon_menu_dwg);
        sFileIconResources.put("dxf", R.drawable.icon_menu_dxf);
        sFileIconResources.put("eps", R.drawable.icon_menu_eps);
        sFileIconResources.put("exe", R.drawable.icon_menu_exe);
        sFileIconResources.put("flv", R.drawable.icon_menu_flv);
        sFileIconResources.put("gif", R.drawable.icon_menu_gif);
        sFileIconResources.put("h", R.drawable.icon_menu_h);
        sFileIconResources.put("hpp", R.drawable.icon_menu_hpp);
        sFileIconResources.put("htm", R.drawable.icon_menu_html);
        sFileIconResources.put("html", R.drawable.icon_menu_html);
        sFileIconResources.put("ics", R.drawable.icon_menu_ics);
        sFileIconResources.put("iso", R.drawable.icon_menu_iso);
        sFileIconResources.put("java", R.drawable.icon_menu_java);
        sFileIconResources.put("jpg", R.drawable.icon_menu_jpg);
        sFileIconResources.put("jpeg", R.drawable.icon_menu_jpg);
        sFileIconResources.put("js", R.drawable.icon_menu_js);
        sFileIconResources.put("key", R.drawable.icon_menu_key);
        sFileIconResources.put("less", R.drawable.icon_menu_less);
        sFileIconResources.put("mid", R.drawable.icon_menu_mid);
        sFileIconResources.put("mp3", R.drawable.icon_menu_mp3);
        sFileIconResources.put("mp4", R.drawable.icon_menu_mp4);
        sFileIconResources.put("mpg", R.drawable.icon_menu_mpg);
        sFileIconResources.put("odf", R.drawable.icon_menu_odf);
        sFileIconResources.put("ods", R.drawable.icon_menu_ods);
        sFileIconResources.put("odt", R.drawable.icon_menu_odt);
        sFileIconResources.put("otp", R.drawable.icon_menu_otp);
        sFileIconResources.put("ots", R.drawable.icon_menu_ots);
        sFileIconResources.put("ott", R.drawable.icon_menu_ott);
        sFileIconResources.put("page", R.drawable.icon_menu_page);
        sFileIconResources.put("pdf", R.drawable.icon_menu_pdf);
        sFileIconResources.put("php", R.drawable.icon_menu_php);
        sFileIconResources.put("png", R.drawable.icon_menu_png);
        sFileIconResources.put("ppt", R.drawable.icon_menu_ppt);
        sFileIconResources.put("pptx", R.drawable.icon_menu_ppt);
        sFileIconResources.put("psd", R.drawable.icon_menu_psd);
        sFileIconResources.put("py", R.drawable.icon_menu_py);
        sFileIconResources.put("qt", R.drawable.icon_menu_qt);
        sFileIconResources.put("rar", R.drawable.icon_menu_rar);
        sFileIconResources.put("rb", R.drawable.icon_menu_rb);
        sFileIconResources.put("rtf", R.drawable.icon_menu_rtf);
        sFileIconResources.put("sass", R.drawable.icon_menu_sass);
        sFileIconResources.put("scss", R.drawable.icon_menu_scss);
        sFileIconResources.put("sql", R.drawable.icon_menu_sql);
        sFileIconResources.put("tga", R.drawable.icon_menu_tga);
        sFileIconResources.put("tgz", R.drawable.icon_menu_tgz);
        sFileIconResources.put("tiff", R.drawable.icon_menu_tiff);
        sFileIconResources.put("txt", R.drawable.icon_menu_txt);
        sFileIconResources.put("wav", R.drawable.icon_menu_wav);
        sFileIconResources.put("xls", R.drawable.icon_menu_xls);
        sFileIconResources.put("xlsx", R.drawable.icon_menu_xlsx);
        sFileIconResources.put("xml", R.drawable.icon_menu_xml);
        sFileIconResources.put("yml", R.drawable.icon_menu_yml);
        sFileIconResources.put("zip", R.drawable.icon_menu_zip);
    }

    public static int getDefaultFileIconResource(String fileName) {
        int fileIconResource = R.drawable.icon_profile_doc;
        Integer fileIconResourceId = null;
        if (TextUtils.isEmpty(fileName)) {
            return fileIconResource;
        }
        // A dot at position 0 or at the end yields no extension, so ".profile" and "notes." get
        // the default icon. Otherwise the text after the last dot is lower-cased, e.g.
        // "Report.PDF" gives "pdf" and the pdf icon; unknown extensions also fall back to the
        // default.
        int pos = fileName.lastIndexOf('.');
        if (pos > 0 && pos + 1 < fileName.length()) {
            String ext = fileName.substring(pos + 1);
            fileIconResourceId = getFileIconResourceMapping().get(ext.toLowerCase());
        }

        if (fileIconResourceId != null) {
            fileIconResource = fileIconResourceId.intValue();
        }

        return fileIconResource;
    }

    public static long getSelfNoteGroupId(DataSource dataSource, Account account) {
        // Delegates with the account's display name and email.
        return getSelfNoteGroupId(dataSource, account.getDisplayName(), account.getEmail());
    }

    public static long getSelfNoteGroupId(DataSource dataSource, String email) {
        return getSelfNoteGroupId(dataSource, "", email);
    }

    public static long getSelfNoteGroupId(DataSource dataSource, String displayName, String email) {
        // A one-element set is built so that its hashCode, which for a Set is the sum of its
        // elements' hashes, can serve as the contact key passed to the lookup.
        HashSet<Member> set = new HashSet<Member>();
        set.add(new Member(displayName, email));
        // Look up the self-note group type first, then fall back to the normal group type
        long groupId = dataSource.findGroupIdByContact(email, set.hashCode(), 5);
        // -1 marks a missing group; if both lookups fail, -1 is returned to the caller.
        if (groupId == -1L) {
            groupId = dataSource.findGroupIdByContact(email, set.hashCode(), 0);
        }
        return groupId;
    }

    public static long[] getUnifiedSelfNoteGroupId(DataSource dataSource, List<Account> accounts) {
        // One Member per account, in the list's order, is handed to the data source, which returns
        // the ids as it chooses.
        List<Member> selfAccounts = new ArrayList<Member>(accounts.size());
        for (Account account : accounts) {
            selfAccounts.add(new Member(account.getDisplayName(), account.getEmail()));
        }
        return dataSource.getUnifiedSelfNoteGroupId(selfAccounts);
    }

}
