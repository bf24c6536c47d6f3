/*
 * Tests QuestionAddActivity, which takes dream text for a tag and an optional image and posts them
 * to the test server. Helpers open the activity with a tag extra, type text and press the submit
 * menu item, and read back the newest question listed for a tag. Others choose an image source
 * from the dialog and write small single-colour PNG files to serve as pictures. Choosing a source
 * returns the intent the activity started for a result. The test then answers that intent through
 * the shadow, as the camera or gallery would.
 */
package com.jalmeza.dream.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.R;
import com.jalmeza.dream.Stand;
import com.jalmeza.dream.utils.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionAddActivityTest {

    private static final String DREAM = "昨晚梦见一只会说话的白猫带我回家";

    private ApiServer server;
    private QuestionAddActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        Stand.signIn("me");
    }

    private void open(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionAddActivity.class).putExtra("tag", tag);
        activity = Robolectric.buildActivity(QuestionAddActivity.class, intent).setup().get();
        shadow = shadowOf(activity);
    }

    private void post(String content) {
        ((EditText) activity.findViewById(R.id.content)).setText(content);
        activity.onOptionsItemSelected(shadow.getOptionsMenu().findItem(R.id.action_submit));
    }

    /**
     * The test server lists questions newest first, so element 0 is the question created last for
     * that tag.
     */
    private JSONObject listed(String tag) throws Exception {
        return Stand.post("me", "/questions/questions.json", Map.of("page", "1", "count", "20", "tag", tag))
                .getJSONArray("questions").getJSONObject(0);
    }

    /**
     * Cancel starts no activity, so this returns null instead of reading the next started
     * activity.
     */
    private Intent choose(int id) {
        activity.findViewById(R.id.addImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return id == R.id.imageCancel ? null : shadow.getNextStartedActivityForResult().intent;
    }

    /**
     * Writes an 8x8 PNG of a single colour, creating the parent folders first; the preview check
     * later expects that 8-pixel width.
     */
    private static void photo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The add button's text changes to "修改图片" once an image has loaded into the preview.
     */
    private void loaded() throws Exception {
        final Button button = activity.findViewById(R.id.addImage);
        Stand.until(() -> "修改图片".equals(button.getText().toString()));
    }

    @Test
    public void checksContentBeforeSending() throws Exception {
        open("梦境");
        assertEquals("记录梦境", activity.getTitle().toString());
        assertEquals("别让时间偷走梦境，快记下来吧", ((EditText) activity.findViewById(R.id.content)).getHint().toString());
        // Each pair is an input and its expected toast: empty, under 10 characters, and containing
        // an emoji.
        String[][] refused = {{"", "请输入梦境内容"}, {"梦见白猫", "梦境内容不能少于10个字"}, {"梦见一只会说话的白猫😀", "梦境内容中不能输入表情"}};
        for (String[] each : refused) {
            post(each[0]);
            assertEquals(each[1], ShadowToast.getTextOfLatestToast());
        }
        // No question was created, so the unfiltered list is empty.
        assertEquals(0, Stand.post("me", "/questions/questions.json", Map.of("page", "1", "count", "20")).getJSONArray("questions").size());
    }

    @Test
    public void postsOrShowsWhyNot() throws Exception {
        open("梦境");
        post(DREAM);
        // On success the activity finishes with RESULT_OK. No image was chosen, so the listed
        // question has no image.
        Stand.until(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(DREAM, listed("梦境").getString("content"));
        assertNull(listed("梦境").getString("image"));
        // The create request must have gone over TLS, because the server records plain-HTTP paths.
        assertFalse(server.plain.contains("/questions/create.json"));

        // The test server accepts only the tags 白日梦 and 梦境 and answers any other tag with a 404,
        // which the activity reports as a failure toast.
        open("噩梦");
        post(DREAM);
        Stand.until(() -> "发送提问失败，请再试一次".equals(ShadowToast.getTextOfLatestToast()));

        // A banned caller gets error_code 20001; the activity shows its ban toast and stays open.
        server.ban("me");
        open("白日梦");
        post(DREAM);
        Stand.until(() -> "您已被禁止，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void postsAPhotoFromCameraOrGallery() throws Exception {
        open("白日梦");
        // The camera intent must write to tmp.jpg in external storage. The test puts a blue image
        // there and returns RESULT_OK with no data.
        Intent camera = choose(R.id.imageCapture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tmp.jpg").getPath(), output.getPath());
        photo(new File(output.getPath()), Color.BLUE);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        loaded();
        // A width of 8 shows that the preview holds the image just written.
        assertEquals(8, ((ImageView) activity.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        post(DREAM);
        Stand.until(() -> activity.isFinishing());
        // d_tmp.jpg holds what the activity sent. The server stores an upload under the question's
        // image path plus "!no", and fetching that path must return the same bytes.
        byte[] sent = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "d_tmp.jpg").toPath());
        assertArrayEquals(sent, HttpUtils.get("http://img.example" + listed("白日梦").getString("image") + "!no"));

        open("梦境");
        Intent gallery = choose(R.id.imagePic);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The first two results must not load an image: one is a URI from an unknown provider and
        // the other a media id that does not exist. Only the third, a MediaStore row whose DATA
        // path receives a red image, should load.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nothing/1")));
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = activity.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        photo(new File(cursor.getString(0)), Color.RED);
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        loaded();
        // Cancel drops the chosen image, so the button reverts to "添加图片" and the posted question
        // has no image.
        choose(R.id.imageCancel);
        assertEquals("添加图片", ((Button) activity.findViewById(R.id.addImage)).getText().toString());
        post(DREAM);
        Stand.until(() -> activity.isFinishing());
        assertNull(listed("梦境").getString("image"));
    }
}
