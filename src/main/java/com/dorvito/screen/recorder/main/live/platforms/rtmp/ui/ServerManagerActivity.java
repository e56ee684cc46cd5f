/*
 * Lists the saved RTMP servers and lets the user add, edit, delete and select them. The server
 * list LiveData from ServerManagerViewModel feeds the adapter. The adapter's edit, delete and
 * select callbacks either act through the view model or open EditServerActivity. The add button is
 * hidden once there are ten or more servers. An empty list turns camera capture off and sends a
 * quit broadcast to the "rtmp" screens.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpReporter;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel.ServerManagerViewModel;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.FontTextView;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class ServerManagerActivity extends QuitReceiverActivity implements View.OnClickListener, ServerListAdapter.ServerItemListener {

    private FontTextView addButton;
    private RecyclerView recyclerView;
    private ServerListAdapter serverAdapter;
    private ServerManagerViewModel serverViewModel;

    public static void start(Context context) {
        Intent i = new Intent(context, ServerManagerActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.durec_rtmp_server_manager_layout);
        ((TextView)findViewById(R.id.durec_title)).setText(R.string.durec_rtmp_server_manager);
        findViewById(R.id.durec_back).setOnClickListener(this);
        addButton = findViewById(R.id.tv_add);
        addButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets this activity both as its context and as its item listener.
        serverAdapter = new ServerListAdapter(this, this);
        recyclerView.setAdapter(serverAdapter);

        serverViewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        serverViewModel.getServers().observe(this, rtmpServerInfos -> {
            serverAdapter.setServers(rtmpServerInfos);

            // A null list counts as zero. With 10 or more servers the add button is hidden; with 3
            // it is shown; with 0 the button is left as it was and the quit path runs.
            int count = rtmpServerInfos != null ? rtmpServerInfos.size() : 0;
            if (count >= 10) {
                addButton.setVisibility(View.GONE);
            } else if (count == 0) {
                // Disables camera capture in RtmpLiveSettings before the quit broadcast goes out
                // to the "rtmp" group.
                RtmpLiveSettings.getInstance(ServerManagerActivity.this).setCameraCaptureEnabled(false);
                QuitReceiverActivity.sendQuitInclude(ServerManagerActivity.this, "rtmp");
            } else {
                addButton.setVisibility(View.VISIBLE);
            }
        });

        RtmpReporter.reportServerManageShow();
    }

    @Override
    public void onEdit(RtmpServerInfo model) {
        RtmpReporter.reportEditServerClick();
        EditServerActivity.start(this, model, "server_manage_edit");
    }

    @Override
    public void onDelete(RtmpServerInfo model) {
        RtmpReporter.reportDeleteServerClick();
        // The confirmation appears when the adapter has more than one item; trying to delete the
        // last one leads to the toast.
        if (serverAdapter.getItemCount() > 1) {
            View contentView =  LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
            ((ImageView)contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((TextView)contentView.findViewById(R.id.emoji_message))
                    .setText(getString(R.string.durec_rtmp_server_delete_warnning, model.getName()));

            // The title is null and the layout supplies the message. Confirming removes the server
            // and reports success, while the null negative listener simply closes the dialog.
            CustomDialog dialog = new CustomDialog.DialogBuilder(this)
                    .setTitle(null)
                    .setView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, (d, which) -> {
                        // Removal goes through the view model; the list observer then refreshes
                        // the adapter and the add button.
                        serverViewModel.removeServer(model);
                        d.dismiss();
                        RtmpReporter.reportDeleteServerSuccess();
                    })
                    .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null)
                    .build();
            dialog.show();
        } else {
            RtmpReporter.reportDeleteLastServerClick();
            ToastUtils.showLong(R.string.durec_rtmp_server_cannot_delete_last_one);
        }
    }

    @Override
    public void onSelect(RtmpServerInfo model) {
        RtmpReporter.reportSwitchServerClick();
        // The observer re-renders the list once the view model's selection changes.
        serverViewModel.selectServer(model);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            finish();

        } else if (v.getId() == R.id.tv_add) {
            RtmpReporter.reportAddServerClick();
            // Opens the editor with the source tag "server_manage_add"; tv_add is only visible
            // while there are fewer than ten servers.
            EditServerActivity.start(this, "server_manage_add");
        }
    }

    @Override
    public String getActivityAlias() {
        return "ServerManagerActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "rtmp";
    }
}
