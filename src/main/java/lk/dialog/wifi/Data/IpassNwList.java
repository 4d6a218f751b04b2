/*
 * Maps a string key to an IpassNwRecordList; IpassNwListStore uses keys of the form ssid:secmode.
 */
package lk.dialog.wifi.Data;

import java.util.HashMap;

/**
 *  List of IpassNwRecordList
 */
public class IpassNwList extends HashMap<String, IpassNwRecordList> {


    private static final long serialVersionUID = -8983462310258713143L;

}
