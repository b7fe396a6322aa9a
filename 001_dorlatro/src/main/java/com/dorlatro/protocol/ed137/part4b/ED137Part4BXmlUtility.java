/*
 * Holds the exact property and operation names that ED137Part4BCallRecordData matches against. It
 * passes parsing and lookup of CallRecordData, Properties and Operations on to
 * ED137Part4CXmlUtility, so both parts share the part4c XML classes.
 */
package com.dorlatro.protocol.ed137.part4b;

import com.dorlatro.protocol.ed137.ED137Exception;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CXmlUtility;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.Operations;
import com.dorlatro.protocol.ed137.part4c.xml.Properties;

public class ED137Part4BXmlUtility {

    /**
     * Property names, compared with String.equals. Case and inner spaces must agree exactly, so
     * "BSS Method" does not match "BSSMethod".
     */
    public static final String PR_ALERTING_NR = ("AlertingNr");
    public static final String PR_ALERT_TIME = ("AlertTime");
    public static final String PR_BSS_METHOD =("BSS Method");
    public static final String PR_BSS_QUALITY_IDX = ("BSS Quality Index");
    public static final String PR_CALLING_NR = ("CallingNr");
    public static final String PR_CALLED_NR = ("CalledNr");
    public static final String PR_CALL_REF = ("CallRef");
    public static final String PR_CONNECTED_NR = ("ConnectedNr");
    public static final String PR_CONNECT_TIME = ("ConnectTime");
    public static final String PR_DIRECTION = ("Direction");
    public static final String PR_DISCONNECT_CAUSE = ("DisconnectCause");
    public static final String PR_DISCONNECT_SOURCE = ("DisconnectSource");
    public static final String PR_DISCONNECT_TIME = ("DisconnectTime");
    public static final String PR_FREQUENCY_ID = ("FrequencyID");
    public static final String PR_PRIORITY = ("Priority");
    public static final String PR_RELEASE_TIME = ("ReleaseTime");
    public static final String PR_SETUP_TIME = ("SetupTime");
    public static final String PR_TYPE = ("Type");
    
    /**
     * Operation names, which parse pairs with an optional time. HOLD, PTT, SQU and VOTING are
     * upper case, while RedirectedNr and ThreadRef are mixed case.
     */
    public static final String OP_HOLD = ("HOLD");
    public static final String OP_PTT = ("PTT");
    public static final String OP_REDIRECTED_NR = ("RedirectedNr");
    public static final String OP_SIMULTANEOUS_TX = ("Simultaneous Transmission");
    public static final String OP_SQU = ("SQU");
    public static final String OP_THREAD_REF = ("ThreadRef");
    public static final String OP_VOTING = ("VOTING");
       
    /**
     * Adds no checks of its own and passes on any ED137Exception the delegate declares.
     */
    public static CallRecordData getCallRecordData(String xml) throws ED137Exception {
        return ED137Part4CXmlUtility.getCallRecordData(xml);
    }
    
    public static Properties getProperties(CallRecordData crd) {
        return ED137Part4CXmlUtility.getProperties(crd);
    }
    
    public static Operations getOperations(CallRecordData crd) {
        return ED137Part4CXmlUtility.getOperations(crd);
    }
}
