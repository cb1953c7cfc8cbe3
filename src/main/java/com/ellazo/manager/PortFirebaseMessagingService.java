/*
 * Handles Firebase Cloud Messaging events for the SIP client. A new token is passed on to
 * PortSipService, a "call" push starts that service so it can register, and an "im" push is stored
 * as a message and announced with a notification. For an "im" push the handler drops ids already
 * in the message table, finds the conversation for the sender and recipient or inserts a contacts
 * row, then inserts the message and shows a short preview. All reads and writes go through
 * ContentResolver on the DatabaseContract URIs.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellazo.database.CallLogDao;
import com.ellazo.database.DatabaseContract;
import com.ellazo.util.NumberFormatter;
import com.sms.telecomniue.R;

import java.util.Map;
import java.util.Random;

public class PortFirebaseMessagingService extends FirebaseMessagingService {
    final int callNotificationId = 492371;
    final int messageNotificationId = 492374;
    final int maxPreviewLength = 14;

    public PortFirebaseMessagingService() {
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String token) {
        // Each refreshed token is handed to PortSipService as the "token" extra of an ACTION_TOKEN
        // intent.
        sendToken(token);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    private void sendToken(String token){
        Intent intent = new Intent(this, PortSipService.class);
        intent.setAction(PortSipService.ACTION_TOKEN);
        intent.putExtra("token", token);
        startService(intent);
    }

    /**
     * Only the title and the displayname argument, which the caller fills with the preview, reach
     * the notification, always with the pending_message icon.
     */
    private void showNotification(String title, String id, String displayname, int notificationId) {
        Engine.getInstance(this).showNotification(this, R.drawable.pending_message, title, displayname);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        Map<String, String> dataPayload = remoteMessage.getData();
        if(dataPayload != null){
            // The two msg_type checks are independent; a "call" push only starts PortSipService
            // with ACTION_REGIEST and carries no further data here.
            if("call".equals(dataPayload.get("msg_type"))){
                final Intent intent = new Intent(this, PortSipService.class);
                intent.setAction(PortSipService.ACTION_REGIEST);
                startService(intent);
            }
            if("im".equals(dataPayload.get("msg_type"))){
                String content = dataPayload.get("msg_content");
                String from = dataPayload.get("send_from");
                String to = dataPayload.get("send_to");
                String id = dataPayload.get("portsip-push-id");
                // All four fields are required, though an empty content string passes since only
                // null is rejected.
                if(content != null && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(to) && !TextUtils.isEmpty(id)) {
                     long mId;
                     try{
                         // A non-numeric id gets a random long instead, so the duplicate check
                         // below will almost surely find nothing; for example "abc" is stored
                         // under a fresh random id.
                         mId = Long.parseLong(id);
                     } catch (NumberFormatException e){
                         mId = new Random().nextLong();
                     }

                     //获取数据库中消息记录
                     String selection = "messgeid=" + mId;
                     ContentResolver contentResolver = getContentResolver();
                     // mId is a long, so concatenating it into the selection yields a plain
                     // number; a matching row means this push was stored before, and it is dropped
                     // with no notification.
                     Cursor cursor = contentResolver.query(DatabaseContract.MessageContract.CONTENT_URI, null, selection, null, null);
                     if(CursorHelper.moveToFirst(cursor)){
                         CursorHelper.close(cursor);
                         return;
                     }
                     CursorHelper.close(cursor);

                     //获取消息发送方信息
                     cursor = getContentResolver().query(DatabaseContract.ConversationContract.CONTENT_URI, null, "remote_uri=? AND local_uri=?",
                             new String[]{from, to}, null);
                     String fromNum = NumberFormatter.formatNumber(from);
                     int remoteId;
                     long contactId;
                     // An existing conversation for this remote and local URI pair supplies the
                     // id; otherwise a contacts row is inserted with the remote id found from the
                     // call log and the new row id is used. Either way the id is later narrowed to
                     // int for the Message.
                     if(CursorHelper.moveToFirst(cursor)){
                         contactId = cursor.getInt(cursor.getColumnIndex("_id"));
                     } else {
                         remoteId = (int) CallLogDao.queryRemoteId(getContentResolver(), from, fromNum);
                         ContentValues values = new ContentValues();
                         values.put("local_uri", to);
                         values.put("remote_id", remoteId);
                         Uri ret = getContentResolver().insert(DatabaseContract.ContactsUri.CONTENT_URI, values);
                         contactId = ContentUris.parseId(ret);
                     }
                    CursorHelper.close(cursor);

                     //显示消息到通知栏并将消息保存到数据库

                     String preview;
                     // The notification's preview is capped at maxPreviewLength characters. For
                     // example, a 20-character text keeps its first 14.
                     if(content.length() > maxPreviewLength) {
                         preview = content.substring(0, maxPreviewLength);
                     } else {
                         preview = content;
                     }

                    Message msg = new Message((int) contactId, fromNum, content, Message.MessageStatus.SUCCESS, false);

                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    byte[] mBody = content.getBytes();
                    msg.setMimeAndContent("text/plain", mBody);
                    // Stored under the parsed id, the one the duplicate lookup above uses.
                    msg.setMessageId(mId);

                    ContentValues msgValues = msg.toContentValues();
                    getContentResolver().insert(DatabaseContract.MessageContract.CONTENT_URI, msgValues);
                    // The full content is saved, while only the preview appears in the
                    // notification.
                    showNotification(getString(R.string.app_name), fromNum, preview, messageNotificationId);
                }

            }
        }

    }
}
