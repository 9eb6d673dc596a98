/*
 * Lists local backup files with their time and size, and tracks which ones are ticked. A boolean
 * array parallel to the file list, sized once in the constructor, holds all selection state.
 * Holders read it when binding, checkbox clicks write to it, switchSelectState flips it as a
 * whole, and getFlags and getSelectedCount expose it. Row clicks go to the listener given to the
 * constructor.
 */
package com.example.xf.flag.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.xf.flag.R;
import com.example.xf.flag.model.LocalBackupFileModelImp;

import java.text.SimpleDateFormat;
import java.util.List;

public class BackupFileListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private View.OnClickListener listener;
    private List<LocalBackupFileModelImp.BackupFileInfo> backupFileInfoList;
    /**
     * flags[i] is the selection of list item i. It stays null when the list is null.
     */
    private boolean[] flags;

    public BackupFileListAdapter(View.OnClickListener listener, List<LocalBackupFileModelImp.BackupFileInfo> backupFileInfoList) {
        this.listener = listener;
        this.backupFileInfoList = backupFileInfoList;
        if (backupFileInfoList != null) {
            flags = new boolean[backupFileInfoList.size()];
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackupFileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return backupFileInfoList == null ? 0 : backupFileInfoList.size();
    }

    /**
     * Clears everything if every item is selected, and otherwise selects everything. The scan
     * stops at the first unselected index: [true,false,true] stops at 1 and turns all on, while
     * [true,true] reaches length 2 and turns all off.
     */
    public void switchSelectState() {
        if (backupFileInfoList == null || backupFileInfoList.size() == 0) {
            return;
        }
        int length = backupFileInfoList.size();

        int index = 0;
        while (index < length && flags[index]) {
            index++;
        }

        for (int i = 0; i < length; i++) {
            flags[i] = index != length;
        }
        notifyDataSetChanged();
    }

    /**
     * Expects a non-null list, since it reads the list's size directly.
     */
    public int getSelectedCount() {
        int count = 0;
        int length = backupFileInfoList.size();
        for (int i = 0; i < length; i++) {
            count += flags[i] ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the array itself, so the caller sees later checkbox changes.
     */
    public boolean[] getFlags() {
        return flags;
    }

    class BackupFileHolder extends BaseViewHolder {
        private TextView tvBackupTime, tvBackupFileSize;
        private CheckBox cbSelect;
        private SimpleDateFormat formator=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public BackupFileHolder(View view) {
            super(view);
            tvBackupTime = (TextView) view.findViewById(R.id.tv_backup_time);
            tvBackupFileSize = (TextView) view.findViewById(R.id.tv_backup_file_size);
            cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
        }

        @Override
        public void bindView(final int position) {
            // Restores the checkbox from flags because holders are reused across positions.
            cbSelect.setChecked(flags[position]);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the position as the view's tag so the shared listener can tell which
                    // row was clicked.
                    view.setTag(position);
                    listener.onClick(view);
                }
            });
            cbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flags[position]=cbSelect.isChecked();
                }
            });
            LocalBackupFileModelImp.BackupFileInfo info = backupFileInfoList.get(position);
            tvBackupTime.setText(formator.format(info.getTime()));
            String fileSize;
            // Sizes under 100 KB show in kb and larger ones in M, both rounded to two decimals.
            // For 1234 bytes: 1.2051 kb, times 100 is 120.51, which rounds to 121 and shows as
            // 1.21kb.
            if(info.getFileSize()<100*1024){
                double size=Math.round(info.getFileSize()/1024F*100)/100.0;
                fileSize=size+"kb";
            }else{
                double size=Math.round(info.getFileSize()/(1024*1024F)*100)/100.0;
                fileSize=size+"M";
            }
            tvBackupFileSize.setText(fileSize);
        }
    }
}
