/*
 * Lists the .jpg photos in the photo collect folder as a thumbnail grid, newest first, and lets
 * the user open, delete, pick or clear them. findView wires the back and clear-all buttons and
 * builds the grid adapter. onLazyLoad scans the folder on a new thread into the shared files list,
 * then gives that list to the adapter and shows the folder name. Tapping a cell opens
 * CollectResultDialog: its event 0 deletes that photo, and its event 1 sends the photo's path to
 * the host under "pathName".
 */
package com.calverex.ksout.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calverex.ksout.DialogUtils;
import com.calverex.ksout.MyFileManager;
import com.calverex.ksout.R;
import com.calverex.ksout.thread.LoadingRunnable;
import com.calverex.ksout.utils.MyFileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CollectRecordFragment extends AbsBaseFragment {
    /**
     * Shows the photo folder's name, written only when a load finishes.
     */
    TextView tvFolder;

    /**
     * Stays null until findView runs, and both the clear-all dialog and onLazyLoad use it, so
     * findView must come first.
     */
    BaseItemAdapter<File> adapter = null;
    /**
     * Scratch list filled by the loading thread and then read on the UI side in resultOnUI.
     */
    List<File> files = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_collect_record;
    }

    @Override
    public void findView(View view) {
        tvFolder = findViewById(R.id.tv_folder);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back tells the host event -1, with no data.
                eCallback(-1, null);
            }
        });
        findViewById(R.id.btn_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAllDialog(view.getContext());
            }
        });
        // Grid width comes from the orientation when the views are found: 5 columns in landscape,
        // 4 in portrait.
        int spanCount;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 5;
        } else {
            spanCount = 4;
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), spanCount));
        adapter = new BaseItemAdapter<File>(R.layout.list_item_record) {
            @Override
            protected void onBindItemViewHolder(BaseItemViewHolder<File> holder, final int position, final File item) {
                super.onBindItemViewHolder(holder, position, item);
                String name = item.getName();
                // Drops the last four characters, the ".jpg" suffix that onLazyLoad filters on;
                // for example "a1.jpg" shows as "a1", and the filter ensures every name has at
                // least four characters.
                holder.setText(R.id.tv_name, name.substring(0, (name.length() - 4)));
                final ImageView imageView = (ImageView) holder.findViewById(R.id.iv_img);
                // Only this cell's pending load is dropped; the window's handler serves every cell.
                imageView.removeCallbacks((Runnable) imageView.getTag());
                // Decoding is posted rather than done in the bind call, so it runs later on the UI
                // thread.
                Runnable load = new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = false;
                        // A sample size of 2 halves each side, so a 4000x3000 photo decodes as
                        // 2000x1500, a quarter of the pixels.
                        mOptions.inSampleSize = 2;
                        Bitmap bm = BitmapFactory.decodeFile(item.getPath(), mOptions);
                        imageView.setImageBitmap(bm);
                    }
                };
                // The tag keeps this load so the next bind of a recycled view can cancel it before
                // posting its own.
                imageView.setTag(load);
                imageView.post(load);
            }
        };
        adapter.setOnItemClickListener(new BaseItemAdapter.OnItemClickListener<File>() {
            @Override
            public void onItemClick(View view, final int pos, final File file) {
                // The dialog receives the position and file as they were when the cell was
                // clicked.
                showBigImgDialog(pos, file);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * 显示删除所有采集记录的对话框
     */
    private void showDeleteAllDialog(Context context) {
        // Deletes only after the user confirms; "取消" simply closes.
        new AlertDialog.Builder(context)
                .setTitle("温馨提示")
                .setMessage("您确定要删除所有的采集记录吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除所有", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empties the grid first, then removes every file in the photo folder on
                        // disk.
                        adapter.setItems(null);
                        MyFileUtils.clearFolder(MyFileManager.getPhotoCollectDir(getActivity()));
                    }
                }).show();
    }

    /**
     * 显示采集记录大图的对话框
     */
    private void showBigImgDialog(final int pos, final File file) {
        // showMyself must come before title and justShowFile, since those check the shown state
        // and use views found when the dialog is laid out.
        new CollectResultDialog(getRootView().getContext())
                .setCallback(new OnEventCallback() {
                    @Override
                    public void callback(int event, View view, Bundle bd) {
                        // Event 0 is the left button, relabelled "删除" by justShowFile. Event 1 is
                        // the right button, "选择". Event -1, close, does nothing here.
                        if (event == 0) {
                            List<File> items = adapter.getItems();
                            // Removes by the position captured at click time, then deletes the
                            // file from disk.
                            items.remove(pos);
                            adapter.notifyItemRemoved(pos);
                            file.delete();
                        } else if (event == 1) {
                            String path = file.getPath();
                            Bundle bundle = new Bundle();
                            bundle.putString("pathName", path);
                            eCallback(1, bundle);
                        }
                    }
                })
                .showMyself()
                .title("查看照片")
                .justShowFile(file);
    }

    @Override
    public void onLazyLoad() {
        // The new thread runs background to scan the folder, and resultOnUI applies the result.
        Thread thread = new Thread(new LoadingRunnable(DialogUtils.createLoadingDialog(getRootView().getContext(), false, false)) {
            @Override
            public Message background(Bundle bundle) {
                // Clearing first means a repeat load does not duplicate entries.
                files.clear();
                File dir = MyFileManager.getPhotoCollectDir(getActivity());
                // A missing folder, or a null from listFiles, leaves the list empty.
                if (dir.exists()) {
                    File[] listFiles = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".jpg");
                        }
                    });
                    if (listFiles != null) {
                        files.addAll(Arrays.asList(listFiles));
                    }
                }
                if (files.size() > 1) {
                    // Sorts newest first, because a larger lastModified sorts earlier: files
                    // stamped 100 and 200 come out with 200 first, and equal stamps keep order 0.
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            if (o1.lastModified() < o2.lastModified()) {
                                return 1;
                            } else if (o1.lastModified() > o2.lastModified()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
                Bundle data = new Bundle();
                // Only the folder's own name is sent, not its full path.
                data.putString("folder", dir.getName());
                return obtainDefaultMessage(data);
            }

            @Override
            public void resultOnUI(Message msg, Bundle bundle) {
                tvFolder.setText(String.format(Locale.US, "目录：%s", msg.getData().getString("folder")));
                adapter.setItems(files);
                files.clear();
            }
        });
        thread.start();
    }
}
