/*
 * Keeps its own copy of the server list, replaced whole by setServers, and binds each row from
 * that copy; the row, edit and delete views call the ServerItemListener with that row's
 * RtmpServerInfo. Selection is never changed here: the check mark shows the stored getState() ==
 * 1, so a tap appears only after an updated list is set.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the saved RTMP servers: name, address, a mark on the selected one, edit and delete.
 * Tapping a row selects that server.
 */
public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerHolder> {

    public interface ServerItemListener {
        void onEdit(RtmpServerInfo model);

        void onDelete(RtmpServerInfo model);

        void onSelect(RtmpServerInfo model);
    }

    private final LayoutInflater inflater;
    private final ServerItemListener listener;
    private final List<RtmpServerInfo> servers = new ArrayList<>();

    public ServerListAdapter(Context context, ServerItemListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setServers(List<RtmpServerInfo> list) {
        // Copying means later changes to the caller's list do not reach the rows until the next
        // setServers; null just empties the list.
        servers.clear();
        if (list != null) {
            servers.addAll(list);
        }
        // Refreshes every row, with no per-item change animation.
        notifyDataSetChanged();
    }

    @Override
    public ServerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServerHolder(inflater.inflate(R.layout.durec_rtmp_server_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ServerHolder holder, int position) {
        RtmpServerInfo info = servers.get(position);
        holder.name.setText(info.getName());
        holder.url.setText(info.getServerUrl());
        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not they
        // are selected.
        holder.selected.setVisibility(info.getState() == 1 ? View.VISIBLE : View.INVISIBLE);
        // Listeners are set again on every bind so a recycled holder reports its current row's
        // server, not an earlier one.
        holder.itemView.setOnClickListener(v -> listener.onSelect(info));
        holder.edit.setOnClickListener(v -> listener.onEdit(info));
        holder.delete.setOnClickListener(v -> listener.onDelete(info));
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    /**
     * Looks up the row's views once per holder instead of on each bind.
     */
    static class ServerHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView url;
        final ImageView selected;
        final View edit;
        final View delete;

        ServerHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.rtmp_server_name);
            url = itemView.findViewById(R.id.rtmp_server_url);
            selected = itemView.findViewById(R.id.rtmp_server_selected);
            edit = itemView.findViewById(R.id.rtmp_server_edit);
            delete = itemView.findViewById(R.id.rtmp_server_delete);
        }
    }
}
