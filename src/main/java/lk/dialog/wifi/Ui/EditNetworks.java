/*
 * Displays the edit_networks layout and looks up its defined_networks list view when the activity
 * is created.
 */
package lk.dialog.wifi.Ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import lk.dialog.wifi.R;

public class EditNetworks extends Activity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_networks);
        ListView definedNetworks = (ListView)findViewById(R.id.defined_networks);
    }

}
