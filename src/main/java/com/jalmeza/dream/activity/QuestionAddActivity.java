/*
 * Lets the user write a new post under the tag passed in the "tag" extra, optionally with one
 * image, and uploads it as a multipart request. The image comes from the camera or the gallery
 * through a dialog. Either way, onActivityResult gets a file path, loadImage decodes it at reduced
 * size, and transfer re-encodes it into the JPEG that becomes mImageFile. While the upload runs,
 * mIsUpdate blocks repeat submits and changes the menu title. On success the activity returns
 * RESULT_OK and closes.
 */
package com.jalmeza.dream.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.R;
import com.jalmeza.dream.activity.base.BaseActivity;
import com.jalmeza.dream.utils.KeyboardUtils;
import com.jalmeza.dream.utils.SystemUtils;
import com.jalmeza.dream.utils.TaskUtils;
import com.jalmeza.dream.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class QuestionAddActivity extends BaseActivity {

    /**
     * The camera writes its photo to this name at the external storage root; the same path is read
     * back for request code 100.
     */
    private String TMP_IMAGE = "tmp.jpg";
    /**
     * The re-encoded upload image; every picked image overwrites this one file.
     */
    private String IMAGE = "d_tmp.jpg";
    private EditText mContentEditText;
    private Button mAddImageButton;
    private ImageView mImageView;
    private Dialog mDialog;
    /**
     * Null means no image is attached; both the dialog's cancel choice and a failed transfer leave
     * it null.
     */
    private File mImageFile;

    /**
     * Shown in the title, the hint and the validation messages, and sent as the "tag" field.
     */
    private String mTag;

    private boolean mIsUpdate;

    private final Pattern PATTERN_EMOJI = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    @Override
    protected void init() {

        this.mTag = this.getIntent().getStringExtra("tag");
        this.setTitle("记录" + this.mTag);

        this.mContentEditText = this.findViewById(R.id.content);
        this.mContentEditText.setHint("别让时间偷走" + this.mTag + "，快记下来吧");
        this.mAddImageButton = this.findViewById(R.id.addImage);
        this.mAddImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestionAddActivity.this.mDialog.show();
            }
        });
        this.mImageView = this.findViewById(R.id.image);

        this.initDialog();
    }

    private void initDialog() {
        this.mDialog = new Dialog(this, R.style.AppDialog);
        this.mDialog.setContentView(R.layout.layout_select_image);
        this.mDialog.setCanceledOnTouchOutside(true);

        // The camera choice; pickImage(0) uses request code 100.
        this.mDialog.findViewById(R.id.imageCapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestionAddActivity.this.pickImage(0);
                QuestionAddActivity.this.mDialog.dismiss();
            }
        });
        this.mDialog.findViewById(R.id.imagePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestionAddActivity.this.pickImage(1);
                QuestionAddActivity.this.mDialog.dismiss();
            }
        });
        this.mDialog.findViewById(R.id.imageCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the image clears the file and the preview and restores the button
                // label.
                QuestionAddActivity.this.mImageFile = null;
                QuestionAddActivity.this.mImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                QuestionAddActivity.this.mAddImageButton.setText("添加图片");
                QuestionAddActivity.this.mDialog.dismiss();
            }
        });
    }

    private void sendQuestion() {

        // The keyboard is closed 500 ms later whether or not validation passes; cancel lets the
        // Timer's thread end.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                KeyboardUtils.close(QuestionAddActivity.this, mContentEditText);
                timer.cancel();
            }
        }, 500);

        String value = this.mContentEditText.getText().toString().trim();

        // Checks run in order: empty, fewer than 10 chars of trimmed text, then any character from
        // PATTERN_EMOJI. No upper length limit is applied here.
        if (TextUtils.isEmpty(value)) {
            ToastUtils.showShort(this, "请输入" + this.mTag + "内容", Gravity.TOP, 0, 200);
        } else if (value.length() < 10) {
            ToastUtils.showShort(this, this.mTag + "内容不能少于10个字", Gravity.TOP, 0, 200);
        } else if (PATTERN_EMOJI.matcher(value).find()) {
            ToastUtils.showShort(this, this.mTag + "内容中不能输入表情", Gravity.TOP, 0, 200);
        } else {
            final String url = "https://api.service.example/questions/create.json";

            Map<String, String> data = new HashMap<>();
            data.put("content", value);
            data.put("tag", this.mTag);
            data.put("imei", SystemUtils.getIMEI(this));

            Map<String, File> fileMap = new HashMap<>();
            // The image part is sent only when an image was picked and saved.
            if (this.mImageFile != null)
                fileMap.put("image", this.mImageFile);

            // Set before the request so the redrawn menu shows the in-progress title and
            // onMenuItemClick ignores further taps.
            mIsUpdate = true;
            this.invalidateOptionsMenu();

            TaskUtils.httpMultiPost(this, url, data, fileMap, new TaskUtils.Callback() {
                @Override
                public void error(int responseCode) {
                    mIsUpdate = false;
                    QuestionAddActivity.this.invalidateOptionsMenu();
                }

                @Override
                public void finish(TaskUtils.HttpResponse httpResponse) {
                    JSONObject result = (JSONObject) httpResponse.object;
                    mIsUpdate = false;
                    QuestionAddActivity.this.invalidateOptionsMenu();
                    if (result != null) {
                        final String errorCode = result.getString("error_code");
                        // Error code 20001 keeps the screen open with a toast. Any other non-null
                        // body counts as success.
                        if ("20001".equals(errorCode)) {
                            ToastUtils.showShort(QuestionAddActivity.this, "您已被禁止，请联系客服", Gravity.TOP, 0, 200);
                        } else {
                            // RESULT_OK tells the caller that a post was created.
                            QuestionAddActivity.this.setResult(RESULT_OK);
                            QuestionAddActivity.this.finish();
                        }
                    } else {
                        ToastUtils.showShort(QuestionAddActivity.this, "发送提问失败，请再试一次");
                    }
                }
            });
        }

    }

    /**
     * Type 0 starts the camera writing to TMP_IMAGE with request 100. Type 1 opens the gallery
     * picker with request 101. Other values do nothing.
     */
    public void pickImage(int type) {
        if (type == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TMP_IMAGE)));
            startActivityForResult(intent, 100);
        } else if (type == 1) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 101);
        }
    }

    private void loadImage(String targetPath) {
        final String imageUrl = "file://" + targetPath;
        // IN_SAMPLE_POWER_OF_2 lets the decoder scale large photos down by powers of two instead
        // of loading them at full size.
        DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        ImageLoader.getInstance().loadImage(imageUrl, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The decoded bitmap is saved first. If saving fails, mImageFile is null,
                        // yet the preview still shows the image.
                        mImageFile = transfer(loadedImage);
                        mImageView.setImageBitmap(loadedImage);
                        QuestionAddActivity.this.mAddImageButton.setText("修改图片");
                    }
                });
    }

    private File transfer(Bitmap bitmap) {
        File file = null;
        try {
            file = new File(Environment.getExternalStorageDirectory(), IMAGE);
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 50 shrinks the upload; the stream is flushed and closed before the file is
            // returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.flush();
            fos.close();

            if (bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns null, so no image part is sent.
            file = null;
        }

        return file;
    }

    @Override
    protected void onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_submit) {
            if (!this.mIsUpdate) {
                this.sendQuestion();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submitMenuItem = menu.findItem(R.id.action_submit);
        submitMenuItem.setTitle(this.mIsUpdate ? "发布中..." : "发布");

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_question_add;
    }

    @Override
    protected int getOptionsMenuId() {
        return R.menu.menu_question_add;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // A cancelled camera or picker leaves the current image as it was.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 100: {
                    // The camera wrote to the fixed TMP_IMAGE path, so the result intent is not
                    // needed here.
                    File file = new File(Environment.getExternalStorageDirectory(), TMP_IMAGE);
                    String path = file.getAbsolutePath();
                    loadImage(path);
                }
                break;
                case 101: {
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // Resolves the gallery URI to a file path through the DATA column. Only the
                    // first row is used, and the cursor is closed even if the column is missing.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                String path = cursor.getString(columnIndex);
                                loadImage(path);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
        // Forwarded for every request code, so the base class still sees each result.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
