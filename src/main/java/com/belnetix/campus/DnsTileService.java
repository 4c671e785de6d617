/*
 * Keeps a Quick Settings tile in step with DnsControl. render reads running() and sets the state,
 * label, icon and, on API 29+, the subtitle, and onStartListening repaints whenever the panel
 * shows the tile. onClick toggles DNS blocking; when start returns false it opens MainActivity
 * with "tangli_action"/"tangli_value" extras instead.
 */
package com.belnetix.campus;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * 「烫梨拦截」快速设置磁贴：下拉一下即可开启/关闭 DNS 拦截。
 */
public class DnsTileService extends TileService {

    private void render() {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound, and nothing is drawn then.
        if (tile == null) return;
        boolean on = DnsControl.running();
        tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("烫梨拦截");
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_nav_shield));
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(on ? "已开启" : "已关闭");
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (DnsControl.running()) {
            DnsControl.stop(this);
        } else if (!DnsControl.start(this)) {
            // 无法直接开启：收起面板，带着意图到首页去开启
            Intent open = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("tangli_action", "dns")
                    .putExtra("tangli_value", "start");
            // From API 34 the Intent overload throws for apps targeting 34, so the PendingIntent
            // one is used there.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(open);
            }
            return;
        }
        // 稍后再刷新一次状态
        new Handler(getMainLooper()).postDelayed(this::render, 500L);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        render();
    }
}
