package com.elvanex.canworks;

import java.util.*;

/**
 * Test stand-in for a Hydra device with a 24 MHz timer: keeps the commands sent, answers the reply
 * codes listed in answer, and its name server maps CAN channel i to HE 2 + i.
 */
class FakeHydra extends KvaserHydraInterface {
    final List<KvaserCommand> sent = new ArrayList<>();
    final Set<Integer> answer = new HashSet<>();

    FakeHydra(int channel_count) {
        number_of_channels = channel_count;
        channel_list = new KvaserChannel[channel_count];
        for (int i = 0; i < channel_count; i++) channel_list[i] = new KvaserChannel(this, i);
        kv_interface_info = new KvaserInterfaceInfo(this) { void retrieveCardInfo() {} };
        kv_interface_info.hires_timer_freq = 24;
        answer.add(201);
        mapChannels();
        answer.clear();
        sent.clear();
    }

    @Override protected void start() {}
    @Override protected void stop() {}
    @Override public void close() {}

    @Override
    boolean send(KvaserCommand cmd) {
        sent.add(cmd);
        return true;
    }

    @Override
    KvaserCommand sendAndWaitReply(KvaserCommand cmd, int reply_code) {
        sent.add(cmd);
        if (!answer.contains(reply_code)) return null;
        KvaserHydraCommand reply = new KvaserHydraCommand(reply_code, 0, 0);
        reply.getCmdBuffer().put(4, (byte) (2 + cmd.getCmdBuffer().get(20)));   // name server: HE
        return reply;
    }
}
