/*
 * Watches incoming SMS for a verification message and passes a four-digit code to in-process
 * listeners as a local "SMScode" broadcast with a "code" extra. Only the first PDU is read, and
 * its body must contain "Beam Messenger".
 */
package com.elrelio.beam.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
            String codeBody = smsMessage.getMessageBody();
            if(codeBody != null && codeBody.contains("Beam Messenger")){
                Intent i = new Intent("SMScode");
                String code = "";
                Pattern pattern = Pattern.compile("[0-9]{4}");
                Matcher matcher = pattern.matcher(smsMessage.getMessageBody());
                // Keeps the last four-digit run. "code 1234 ref 5678" yields 5678, while "123456"
                // yields 1234 because the next search starts after that match.
                while(matcher.find())
                    code = matcher.group();
                // No broadcast is sent when no four-digit run was found.
                if(code.length() == 4) {
                    i.putExtra("code", code);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                }
            }
        }
    }
}
