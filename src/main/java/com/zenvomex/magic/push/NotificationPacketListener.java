/*
 * Turns each incoming XMPP message into a SHOW_NOTIFICATION broadcast. The message body is parsed
 * as JSON, the alert text is copied into an intent, and the intent is sent through the
 * XmppManager's context.
 */
package com.zenvomex.magic.push;

import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPacketListener implements PacketListener {

    private final XmppManager xmppManager;

    public NotificationPacketListener(final XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet == null){
            return;
        }
       
        // The packet is cast without a type check, so this listener expects Message packets only.
        Message message = (Message) packet;
        String newMsg = message.getBody();

        Intent intent = null;
		try {
            // JsonObject contains important information
            JSONObject object = new JSONObject(newMsg);
            // A body without an aps object throws here. The catch then leaves intent null, so
            // nothing is broadcast.
            JSONObject aps = object.getJSONObject("aps");

            // JsonObject contains alert type; a plain-string alert is the body itself
            JSONObject alert = aps.optJSONObject("alert");
            // Both {"aps":{"alert":{"body":"Hi"}}} and {"aps":{"alert":"Hi"}} yield "Hi".
            String body = alert != null ? alert.optString("body") : aps.optString("alert");

            // Create a new intent to show the notification in the UI. 
            intent = new Intent(Constants.ACTION_SHOW_NOTIFICATION);

            intent.putExtra(Constants.NOTIFICATION_MESSAGE, body);
            intent.putExtra(Constants.NOTIFICATION_URI, "");
            
          
        } catch (JSONException e) {
        	 e.printStackTrace();
        } 
        
        // Send the notification.
        if (intent != null) {
            this.xmppManager.getContext().sendBroadcast(intent);
        }

    }
}
