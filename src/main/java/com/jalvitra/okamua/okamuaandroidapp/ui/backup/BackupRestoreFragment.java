/*
 * Lets the user export the app's local database to external storage or import it back through
 * ExternalFileUtil. onCreateView sets the toolbar title, loads the loading GIF and binds both
 * buttons. It must run before any click, because the handlers and enableUIs use the fields it
 * sets. Each click disables both buttons, runs the export or import inline, writes the outcome
 * into the path text view, shows a toast and then enables the buttons again.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.backup;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.util.ExternalFileUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

// ローカルデータのバックアップからデバイス外部ストレージドライブへのコピーまたは復元
public class BackupRestoreFragment extends Fragment {

    private final static String TAG_NAME = "BackupRestoreFragment=>";
    /**
     * Inflated layout; the click handlers take their Context from it, so it must stay set while
     * the fragment is shown.
     */
    private View root;
    /**
     * Shows the outcome of the last backup or restore, not only a path.
     */
    private TextView tv_show_backup_path;
    private ImageView img_loading;
    private Button btn_backup;
    private Button btn_restore;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_backup_restore, container, false);
        // ActionBarタイトル選択
        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // The toolbar comes from the host activity's layout, not this one, so that layout must
        // contain R.id.toolbar or this call throws NullPointerException.
        toolbar.setTitle(getString(R.string.str_fragment_backuprestore_title_text));

        tv_show_backup_path = root.findViewById(R.id.tv_show_backup_path);

        // ローディングイメージViewバインド・表示
        img_loading = root.findViewById(R.id.gif_loading);
        // GlideDrawableImageViewTargetでImageViewのラップ
        GlideDrawableImageViewTarget loading_target = new GlideDrawableImageViewTarget(img_loading);
        // GlideDrawableImageViewTargetにloading.gifの読み込み
        Glide.with(root.getContext())
                .load(R.drawable.loading)
                .into(loading_target);

        btn_backup = root.findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBackup();
            }
        });

        btn_restore = root.findViewById(R.id.btn_restore);
        btn_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRestore();
            }
        });

        return root;
    }

    //　バックアップ処理の実行
    private void clickBackup() {
        // Called from the button's click callback, so the export call runs on the UI thread and
        // blocks it until it returns.
        Log.d(TAG_NAME, "clickBackup");

        // ボタンdisable
        this.enableUIs(false);

        // バックアップ処理呼び出し
        String backupPath = ExternalFileUtil.exportDB(root.getContext());

        Log.d(TAG_NAME, "clickBackup, backupPath=" + backupPath);
        // A null path and an empty path both count as failure; the label is the backup-path prefix
        // followed by the returned path on success, or by the failure text otherwise.
        if (backupPath != null && !backupPath.isEmpty()) {
            Log.d(TAG_NAME, "clickBackup, success");
            tv_show_backup_path.setText(getString(R.string.str_fragment_backuprestore_backup_path) + backupPath);
            ToastUtil.show(root.getContext(),
                    getString(R.string.str_fragment_backuprestore_backup_success));
        } else {
            Log.d(TAG_NAME, "clickBackup, failure");
            tv_show_backup_path.setText(getString(R.string.str_fragment_backuprestore_backup_path) +
                    getString(R.string.str_fragment_backuprestore_backup_failure));
            ToastUtil.show(root.getContext(),
                    getString(R.string.str_fragment_backuprestore_backup_failure));
        }

        // ボタンenable
        this.enableUIs(true);
    }

    //　復元処理の実行
    private void clickRestore() {

        Log.d(TAG_NAME, "clickRestore");

        // ボタンdisable
        this.enableUIs(false);

        // 復元処理呼び出し
        boolean isOK = ExternalFileUtil.importDB(root.getContext());

        // importDB reports only a boolean, so the label keeps the backup-path prefix and appends
        // the restore success or failure text instead of a path.
        Log.d(TAG_NAME, "clickRestore, isOK=" + isOK);
        if (isOK) {
            Log.d(TAG_NAME, "clickRestore, success");
            tv_show_backup_path.setText(getString(R.string.str_fragment_backuprestore_backup_path) +
                    getString(R.string.str_fragment_backuprestore_restore_success));
            ToastUtil.show(root.getContext(),
                    getString(R.string.str_fragment_backuprestore_restore_success));
        } else {
            Log.d(TAG_NAME, "clickRestore, failure");
            tv_show_backup_path.setText(getString(R.string.str_fragment_backuprestore_backup_path)+
                    getString(R.string.str_fragment_backuprestore_restore_failure));
            ToastUtil.show(root.getContext(),
                    getString(R.string.str_fragment_backuprestore_restore_failure));
        }

        // ボタンenable
        this.enableUIs(true);
    }

    // 指定された状態でボタンを有効・無効化
    private final void enableUIs(boolean enabled) {

        // Both buttons always switch together.
        btn_backup.setEnabled(enabled);
        btn_restore.setEnabled(enabled);

        // Enabled maps to full opacity and disabled to half, which gives the disabled state a
        // visible cue.
        if (enabled) {
            btn_backup.setAlpha(1.0f);
            btn_restore.setAlpha(1.0f);
        } else {
            btn_backup.setAlpha(0.5f);
            btn_restore.setAlpha(0.5f);
        }
    }
}
