package com.belvilix.easynet.eventbus.message;

import com.belvilix.easynet.domain.NetControlInfo;

import java.util.List;

/**
 * Apps that used mobile data while the screen was locked.
 */
public class LockAppEvent {
    public List<NetControlInfo> netControlInfos;

    public LockAppEvent(List<NetControlInfo> netControlInfos) {
        this.netControlInfos = netControlInfos;
    }
}
