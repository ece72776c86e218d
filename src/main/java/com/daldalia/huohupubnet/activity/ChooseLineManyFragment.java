/*
 * Lets the user browse server lines by area, province and city, narrow them by host name search,
 * sort them, check rows and save the checked ones through BaseActivity.activityHelper. Each filter
 * handler and the host name sort reread the chosen area and line from AppController, query a new
 * lineList and swap in a new LineManyAdapter. Province and city lists hold a placeholder at index
 * 0 that means no filter. Refresh downloads a CSV into the cache directory, replaces the stored
 * servers and configs, and reports through progressHandler before populateSpinners rebuilds
 * everything. Pings run on worker threads and post back through runOnUiThread.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.adapter.AreaVpnAdapter;
import com.daldalia.huohupubnet.adapter.CityVpnAdapter;
import com.daldalia.huohupubnet.adapter.LineManyAdapter;
import com.daldalia.huohupubnet.adapter.ProvinceAdapter;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.CollectAscComparator;
import com.daldalia.huohupubnet.model.CollectDescComparator;
import com.daldalia.huohupubnet.model.LatencyAscComparator;
import com.daldalia.huohupubnet.model.LatencyDescComparator;
import com.daldalia.huohupubnet.model.LoadAscComparator;
import com.daldalia.huohupubnet.model.LoadDescComparator;
import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.ping.PingRunner;
import com.daldalia.huohupubnet.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ChooseLineManyFragment extends Fragment {
    private Spinner areaSpinner;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    ImageView contactCsImage;
    ImageView skillImage;
    private AreaVpnAdapter areaAdapter;
    LineManyAdapter lineAdapter;
    private ProvinceAdapter provinceAdapter;
    private CityVpnAdapter cityAdapter;
    private ListView lineListView;
    private Button batchAddButton;
    /**
     * Current filter scope: an empty selectedProvince or selectedCity means that level is
     * unfiltered, and the search and sort handlers test this to pick which query to run.
     */
    String selectedArea, selectedProvince, selectedCity, selectedLine;
    private CheckBox selectAllCheck;
    /**
     * lineList is the list the current lineAdapter shows and is replaced on every filter change;
     * ping tasks, RowSpeedUpdater and the context menu all index into whichever list is current.
     */
    List<ServerLine> areaList, provinceList, cityList, lineList;
    private TextView currentLineInfo;
    private EditText findEdit;
    private ImageView findImage;
    /**
     * The last trimmed search text, set by the find button and cleared by every spinner change;
     * the host name sort reuses it so the filter survives sorting.
     */
    String searchText;
    ImageView dropdownImage;
    ImageView displayLineImage;
    ImageView displaySpeedImage;
    ImageView displayRateImage;
    ImageView displayCollectImage;
    ImageView batchSpeedImage;
    ImageView flushLineImage;
    /**
     * Toggle state of each sort column. True shows that column's second icon, and for speed, rate
     * and collect it means the Desc comparator was applied last.
     */
    boolean lineSortFlag=false, rateSortFlag=false, speedSortFlag=false, collectSortFlag=false;
    private NumberProgressBar progressBar;
    private int progressValue = 0;
    /**
     * Created anew on each refresh tap; the timeout thread, the download callbacks and loadCsvFile
     * all post to it, so it must exist before they start.
     */
    private Handler progressHandler;
    /**
     * True while a refresh is running; the timeout loop polls it, and handler codes 0 and 3 clear
     * it.
     */
    private boolean refreshing = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chooselinemany, container, false);
        this.batchAddButton = (Button)v.findViewById(R.id.cmbatadd);
        this.selectAllCheck = (CheckBox)v.findViewById(R.id.lmdisplayselectimg);
        this.currentLineInfo = (TextView)v.findViewById(R.id.lmcurrenlineinfo);
        this.areaSpinner = (Spinner)v.findViewById(R.id.lmarealist);
        this.lineListView = (ListView)v.findViewById(R.id.lmlinelist);
        this.provinceSpinner = (Spinner)v.findViewById(R.id.lmprovincespinner);
        this.citySpinner = (Spinner)v.findViewById(R.id.lmcityspinner);
        this.findEdit = (EditText)v.findViewById(R.id.lmfindedit);
        this.findImage = (ImageView)v.findViewById(R.id.lmfindimg);
        this.displayLineImage = (ImageView)v.findViewById(R.id.lmdisplaylineimg);
        this.displaySpeedImage = (ImageView)v.findViewById(R.id.lmdisplayspeedimg);
        this.displayRateImage = (ImageView)v.findViewById(R.id.lmdisplayrateimg);
        this.displayCollectImage = (ImageView)v.findViewById(R.id.lmdisplaycollectimg);
        this.dropdownImage = (ImageView)v.findViewById(R.id.lmdisplaydropdown);
        this.batchSpeedImage = (ImageView)v.findViewById(R.id.lmbatspeed);
        this.skillImage = (ImageView)v.findViewById(R.id.lmchooseskill);
        this.contactCsImage = (ImageView)v.findViewById(R.id.lmcontactcs);
        this.flushLineImage = (ImageView)v.findViewById(R.id.lmflushline);
        this.progressBar = (NumberProgressBar)v.findViewById(R.id.number_progress_bar_many);
        // Every view must be bound before populateSpinners fills them and before bindListeners
        // attaches handlers to them.
        populateSpinners();
        bindListeners();
        return v;
    }


    /**
     * Rebuilds the area, line, province and city widgets from the database and AppController, and
     * clears search and sort state; it runs at view creation and again after a successful line
     * refresh.
     */
    private void populateSpinners() {
        // getActivity() is used without a check, so this must run while the fragment is attached.
        AppController appController = ((AppController)this.getActivity().getApplicationContext());
        this.selectedArea = appController.getSelectedAreaName();
        this.selectedLine = appController.getSelectedLineName();
        this.areaList = BaseActivity.activityHelper.listCountries();
        this.areaAdapter = new AreaVpnAdapter(this.getContext(), this.areaList);
        this.areaSpinner.setAdapter(this.areaAdapter);
        // A stored area is matched on its short country code; if nothing matches, the spinner
        // keeps its default position and selectedArea keeps the stored value.
        if (!TextUtils.isEmpty(this.selectedArea)) {
            for (int i = 0; i < this.areaList.size(); i++) {
                String areaName = this.areaList.get(i).getCountryShort();
                if (this.selectedArea.equals(areaName)) {
                    this.areaAdapter.setSelectedPosition(i);
                    this.areaSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            // With no stored area, the first area becomes the choice and is saved; an empty area
            // list yields an empty string, which the line query below then receives.
            this.selectedArea = this.areaList.size() > 0 ? this.areaAdapter.getItem(0).getCountryShort() : "";
            appController.setSelectedAreaName(this.selectedArea);
            this.areaAdapter.setSelectedPosition(0);
        }

        // line list
        this.lineList = BaseActivity.activityHelper.listServersByCountry(this.selectedArea);
        this.lineAdapter = new LineManyAdapter(this.getContext(), this.lineList);
        this.lineListView.setAdapter(this.lineAdapter);
        // The stored line is matched by host name, and a line missing from the list gets no
        // highlight and no info text.
        if (!TextUtils.isEmpty(this.selectedLine)) {
            for (int i = 0; i < this.lineList.size(); i++) {
                String line = this.lineList.get(i).getHostName();
                if (this.selectedLine.equals(line)) {
                    this.lineAdapter.refresh(i);
                    // Scrolls so the chosen row sits about five rows below the top; for example, a
                    // match at index 12 puts row 7 first.
                    this.lineListView.setSelection(i-5);
                    String areaPlace = this.lineList.get(i).getCountryLong();
                    String theLine = this.lineList.get(i).getHostName();
                    this.currentLineInfo.setText("上次选择:  " + areaPlace + " > " + theLine);
                    break;
                }
            }
        } else if (this.lineList.size()>0) {
            // With no stored line, the first row is chosen and saved to AppController so later
            // handlers read it back.
            this.selectedLine = this.lineAdapter.getItem(0).getHostName();
            appController.setSelectedLineName(this.selectedLine);
            this.lineAdapter.refresh(0);
        }

        // province
        this.provinceList = BaseActivity.activityHelper.listProvincesByCountry(this.selectedArea);
        // Placeholder row at index 0 of the province list; the province handler treats position 0
        // as no province filter.
        ServerLine defaultProvince = new ServerLine("", "", 0, 1, "", "", "", "请选择省份", "请选择城市", "", "", "", "", "", "",
                "", "", "", "", "", "", "", 0, "", 1, "", 0.1, 0.2, 0, 0, 1, "", 2, "");
        this.provinceList.add(0, defaultProvince);
        this.provinceAdapter = new ProvinceAdapter(this.getContext(), this.provinceList);
        this.provinceSpinner.setAdapter(this.provinceAdapter);
        this.selectedProvince = "";
        // city
        this.cityList = new ArrayList<>();
        // The city list starts with only its placeholder until a real province is chosen.
        ServerLine defaultCity = new ServerLine("", "", 0, 1, "", "", "", "请选择省份", "请选择城市", "", "", "", "", "", "",
                "", "", "", "", "", "", "", 0, "", 1, "", 0.1, 0.2, 0, 0, 1, "", 2, "");
        this.cityList.add(0, defaultCity);
        this.cityAdapter = new CityVpnAdapter(this.getContext(), this.cityList);
        this.citySpinner.setAdapter(this.cityAdapter);
        this.selectedCity = "";
        // Search text and all four sort toggles and icons are reset, so the rebuilt list starts
        // unfiltered and unsorted.
        this.findEdit.setText("");
        this.searchText = "";
        this.lineSortFlag = false;
        this.displayLineImage.setImageResource(R.drawable.displayline);
        this.speedSortFlag = false;
        this.displaySpeedImage.setImageResource(R.drawable.displayspeed);
        this.rateSortFlag = false;
        this.displayRateImage.setImageResource(R.drawable.displayrate);
        this.collectSortFlag = false;
        this.displayCollectImage.setImageResource(R.drawable.displaycollet);
    }


    /**
     * Attaches every handler; the anonymous handlers read and replace the fragment's fields
     * directly, so they all share lineList, lineAdapter and the selection fields.
     */
    private void bindListeners() {
        //----------------------------get selected server and refresh servers list
        // area spinner click
        this.areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // Picking an area resets search and sorting, saves the area, and reloads both its
            // lines and its provinces.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                final String areaName = areaAdapter.getItem(position).getCountryShort();
                areaAdapter.setSelectedPosition(position);
                findEdit.setText("");
                searchText = "";
                lineSortFlag = false;
                displayLineImage.setImageResource(R.drawable.displayline);
                speedSortFlag = false;
                displaySpeedImage.setImageResource(R.drawable.displayspeed);
                rateSortFlag = false;
                displayRateImage.setImageResource(R.drawable.displayrate);
                collectSortFlag = false;
                displayCollectImage.setImageResource(R.drawable.displaycollet);
                AppController appController = ((AppController)getActivity().getApplicationContext());
                // The area is saved both to default SharedPreferences under selectareaname and to
                // AppController, which the other handlers read back.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putString("selectareaname", areaName);
                editor.apply();
                appController.setSelectedAreaName(areaName);
                // line list of the area
                lineList = BaseActivity.activityHelper.listServersByCountry(areaName);
                lineAdapter = new LineManyAdapter(getContext(), lineList);
                lineListView.setAdapter(lineAdapter);
                // Province choices are reloaded with the placeholder first, and selectedProvince
                // is cleared so later queries run at area scope.
                provinceList = BaseActivity.activityHelper.listProvincesByCountry(areaName);
                ServerLine defaultProvince = new ServerLine("", "", 0, 1, "", "", "", "请选择省份", "请选择城市", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", 0, "", 1, "", 0.1, 0.2, 0, 0, 1, "", 2, "");
                provinceList.add(0, defaultProvince);
                provinceAdapter = new ProvinceAdapter(getContext(), provinceList);
                provinceSpinner.setAdapter(provinceAdapter);
                selectedProvince = "";
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // area spinner trigger
        this.dropdownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow image opens the area spinner as if the spinner itself had been tapped.
                areaSpinner.performClick();
            }
        });

        // line vpn list
        this.lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is passed to refresh, then its checked flag flips between 1 and
                // 0; a row at 1 is one the batch add button will save.
                lineAdapter.refresh(position);
                if (lineAdapter.getItem(position).getChecked()==1) {
                    lineAdapter.getItem(position).setChecked(0);
                } else {
                    lineAdapter.getItem(position).setChecked(1);
                }
                lineAdapter.notifyDataSetChanged();
            }
        });

        this.batchAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one record per checked row with 15 comma-joined fields ending in a
                // newline: long and short country name, sortnum, province, city, host, nasnum, ip,
                // port, rate, mode, modekey, markid, localremote, configname. Values are not
                // quoted.
                List<String> myLines = new ArrayList<>();
                for (int i=0;i<lineList.size();i++) {
                    if (lineList.get(i).getChecked()==1) {
                        String oneLine = lineList.get(i).getCountryLong() + ","
                                + lineList.get(i).getCountryShort() + ","
                                + lineList.get(i).getSortnum() + ","
                                + lineList.get(i).getProvinceName() + ","
                                + lineList.get(i).getCityName() + ","
                                + lineList.get(i).getHostName() + ","
                                + lineList.get(i).getNasnum() + ","
                                + lineList.get(i).getIp() + ","
                                + lineList.get(i).getPort() + ","
                                + lineList.get(i).getRate() + ","
                                + lineList.get(i).getMode() + ","
                                + lineList.get(i).getModekey() + ","
                                + lineList.get(i).getMarkid() + ","
                                + lineList.get(i).getLocalremote() + ","
                                + lineList.get(i).getConfigname() + "\n";
                        myLines.add(oneLine);
                    }
                }
                // The shared helper is replaced by a new ServerDbHelper on the view's context
                // before the check, so later handlers also use this new instance.
                BaseActivity.activityHelper = new ServerDbHelper(v.getContext());
                // With nothing checked, only a notice is shown; otherwise the records are inserted
                // and the host activity is finished.
                if (myLines.size()==0) {
                    Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.activityHelper.insertMyLines(myLines);
                    Toast.makeText(getContext(), "已经成功添加", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });

        // line list context menu
        this.lineListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Each long-pressed row gets menu_linelist, and the chosen item arrives in
                // onContextItemSelected.
                getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
            }
        });

        // province spinner click
        this.provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Picking a province resets search and sorting, reloads lines at the new scope,
                // and rebuilds the city spinner.
                provinceAdapter.setSelectedPosition(position);
                findEdit.setText("");
                searchText = "";
                lineSortFlag = false;
                displayLineImage.setImageResource(R.drawable.displayline);
                speedSortFlag = false;
                displaySpeedImage.setImageResource(R.drawable.displayspeed);
                rateSortFlag = false;
                displayRateImage.setImageResource(R.drawable.displayrate);
                collectSortFlag = false;
                displayCollectImage.setImageResource(R.drawable.displaycollet);
                // Area and line are reread from AppController; a fallback line picked below is
                // kept only in the field and is not stored.
                AppController appController = ((AppController)getActivity().getApplicationContext());
                selectedArea = appController.getSelectedAreaName();
                selectedLine = appController.getSelectedLineName();
                // province adapter
                if (position == 0) {
                    lineList = BaseActivity.activityHelper.listServersByCountry(selectedArea);
                    lineAdapter = new LineManyAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);
                    selectedProvince = "";
                    // line on adapter or first one
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (int i = 0; i < lineList.size(); i++) {
                            String line = lineList.get(i).getHostName();
                            if (selectedLine.equals(line)) {
                                lineAdapter.refresh(i);
                                lineListView.setSelection(i-5);
                                break;
                            }
                        }
                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.refresh(0);
                    }
                    cityList = new ArrayList<>();
                    ServerLine defaultCity = new ServerLine("", "", 0, 1, "", "", "", "请选择省份", "请选择城市", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", 0, "", 1, "", 0.1, 0.2, 0, 0, 1, "", 2, "");
                    cityList.add(0, defaultCity);
                    cityAdapter = new CityVpnAdapter(getContext(), cityList);
                } else {
                    // A real province filters lines by area and province and loads that province's
                    // cities, again with the placeholder first.
                    selectedProvince = provinceAdapter.getItem(position).getProvinceName();
                    // line list
                    lineList = BaseActivity.activityHelper.listServersByCountryAndProvince(selectedArea, selectedProvince);
                    lineAdapter = new LineManyAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);
                    // line on adapter or first one
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (int i = 0; i < lineList.size(); i++) {
                            String line = lineList.get(i).getHostName();
                            if (selectedLine.equals(line)) {
                                lineAdapter.refresh(i);
                                lineListView.setSelection(i-5);
                                break;
                            }
                        }
                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.refresh(0);
                    }
                    // city list
                    cityList =  BaseActivity.activityHelper.listCitiesByCountryAndProvince(selectedArea, selectedProvince);
                    ServerLine defaultCity = new ServerLine("", "", 0, 1, "", "", "", "请选择省份", "请选择城市", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", 0, "", 1, "", 0.1, 0.2, 0, 0, 1, "", 2, "");
                    cityList.add(0, defaultCity);
                    cityAdapter = new CityVpnAdapter(getContext(), cityList);
                }
                // Both branches end with a new city adapter and a cleared selectedCity, so a city
                // filter never outlives a province change.
                citySpinner.setAdapter(cityAdapter);
                selectedCity = "";
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // city spinner click
        this.citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Picking a city resets search and sorting and reloads lines at city, province or
                // area scope.
                cityAdapter.setSelectedPosition(position);
                findEdit.setText("");
                searchText = "";
                lineSortFlag = false;
                displayLineImage.setImageResource(R.drawable.displayline);
                speedSortFlag = false;
                displaySpeedImage.setImageResource(R.drawable.displayspeed);
                rateSortFlag = false;
                displayRateImage.setImageResource(R.drawable.displayrate);
                collectSortFlag = false;
                displayCollectImage.setImageResource(R.drawable.displaycollet);
                AppController appController = ((AppController)getActivity().getApplicationContext());
                selectedArea = appController.getSelectedAreaName();
                selectedLine = appController.getSelectedLineName();
                // city adapter
                if (position == 0) {
                    selectedCity = "";
                    if (TextUtils.isEmpty(selectedProvince)) {
                        lineList = BaseActivity.activityHelper.listServersByCountry(selectedArea);
                        lineAdapter = new LineManyAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        // line on adapter or first one
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (int i = 0; i < lineList.size(); i++) {
                                String line = lineList.get(i).getHostName();
                                if (selectedLine.equals(line)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        lineList = BaseActivity.activityHelper.listServersByCountryAndProvince(selectedArea, selectedProvince);
                        lineAdapter = new LineManyAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        // line on adapter or first one
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (int i = 0; i < lineList.size(); i++) {
                                String line = lineList.get(i).getHostName();
                                if (selectedLine.equals(line)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.refresh(0);
                        }
                    }
                } else {
                    // A real city narrows the list to area, province and city together.
                    selectedCity = cityAdapter.getItem(position).getCityName();
                    // line list
                    lineList = BaseActivity.activityHelper.listServersByCity(selectedArea, selectedProvince, selectedCity);
                    lineAdapter = new LineManyAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);
                    // line on adapter or first one
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (int i = 0; i < lineList.size(); i++) {
                            String line = lineList.get(i).getHostName();
                            if (selectedLine.equals(line)) {
                                lineAdapter.refresh(i);
                                lineListView.setSelection(i-5);
                                break;
                            }
                        }
                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.refresh(0);
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //----------------------------get selected server and refresh servers list
        // find edit click
        this.findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's search action is routed to the find button; returning false
                // leaves the event unconsumed, so default handling still runs.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    findImage.callOnClick();
                }
                return false;
            }
        });

        // find image click
        this.findImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searching clears every sort toggle because the new list comes back unsorted.
                lineSortFlag = false;
                displayLineImage.setImageResource(R.drawable.displayline);
                speedSortFlag = false;
                displaySpeedImage.setImageResource(R.drawable.displayspeed);
                rateSortFlag = false;
                displayRateImage.setImageResource(R.drawable.displayrate);
                collectSortFlag = false;
                displayCollectImage.setImageResource(R.drawable.displaycollet);
                AppController appController = ((AppController)getActivity().getApplicationContext());
                selectedArea = appController.getSelectedAreaName();
                selectedLine = appController.getSelectedLineName();
                // The deepest scope that is set picks the query: city if selectedCity is set, else
                // province if selectedProvince is set, else area.
                searchText = findEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(searchText)) {
                    if (TextUtils.isEmpty(selectedProvince)) {
                        lineList = BaseActivity.activityHelper.searchServersByCountryAndHost(selectedArea, searchText);
                        lineAdapter = new LineManyAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        // line on adapter or first one
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (int i = 0; i < lineList.size(); i++) {
                                String line = lineList.get(i).getHostName();
                                if (selectedLine.equals(line)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        if (TextUtils.isEmpty(selectedCity)) {
                            lineList = BaseActivity.activityHelper.searchServersByProvinceAndHost(selectedArea, selectedProvince, searchText);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.activityHelper.searchServersByCityAndHost(selectedArea, selectedProvince, selectedCity, searchText);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        }
                    }
                } else {
                    // With empty text, area scope still calls the host search with the empty
                    // string, while province and city scope fall back to the plain list queries.
                    if (TextUtils.isEmpty(selectedProvince)) {
                        lineList = BaseActivity.activityHelper.searchServersByCountryAndHost(selectedArea, searchText);
                        lineAdapter = new LineManyAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        // line on adapter or first one
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (int i = 0; i < lineList.size(); i++) {
                                String line = lineList.get(i).getHostName();
                                if (selectedLine.equals(line)) {
                                    lineAdapter.refresh(i);
                                    lineListView.setSelection(i-5);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        if (TextUtils.isEmpty(selectedCity)) {
                            lineList = BaseActivity.activityHelper.listServersByCountryAndProvince(selectedArea, selectedProvince);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.activityHelper.listServersByCity(selectedArea, selectedProvince, selectedCity);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        lineListView.setSelection(i-5);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        }
                    }
                }
            }
        });

        this.selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets every row of the current list to checked or unchecked. Rows are fetched
                // from the adapter by lineList's index, so both must hold the same list, as they
                // do after each rebuild.
                if (isChecked) {
                    for (int i=0;i<lineList.size();i++) {
                        lineAdapter.getItem(i).setChecked(1);
                        lineAdapter.notifyDataSetChanged();
                    }
                } else {
                    for (int i=0;i<lineList.size();i++) {
                        lineAdapter.getItem(i).setChecked(0);
                        lineAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // sort button listener
        this.displayLineImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Host name sort rereads area and line, flips lineSortFlag and its icon, then
                // requeries the database ordered by the hostname column with the flag as the
                // direction argument.
                AppController appController = ((AppController)getActivity().getApplicationContext());
                selectedArea = appController.getSelectedAreaName();
                selectedLine = appController.getSelectedLineName();
                // line button action
                if (!lineSortFlag) {
                    lineSortFlag = true;
                    displayLineImage.setImageResource(R.drawable.displayline2);
                } else {
                    lineSortFlag = false;
                    displayLineImage.setImageResource(R.drawable.displayline);
                }
                // The scope is chosen as in the filter handlers, and a non-empty searchText
                // selects the search variant; for example, a province set, no city and the text
                // "a" call searchServersByProvinceAndHostOrdered.
                if (TextUtils.isEmpty(selectedProvince)) {
                    if (TextUtils.isEmpty(searchText)) {
                        lineList = BaseActivity.activityHelper.listServersByCountryOrdered(selectedArea, "hostname", lineSortFlag);
                        lineAdapter = new LineManyAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        // line on adapter or first one
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (int i = 0; i < lineList.size(); i++) {
                                String line = lineList.get(i).getHostName();
                                if (selectedLine.equals(line)) {
                                    lineAdapter.refresh(i);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.refresh(0);
                        }
                    } else {
                        lineList = BaseActivity.activityHelper.searchServersByCountryAndHostOrdered(selectedArea, "hostname", lineSortFlag,searchText);
                        lineAdapter = new LineManyAdapter(getContext(), lineList);
                        lineListView.setAdapter(lineAdapter);
                        // line on adapter or first one
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (int i = 0; i < lineList.size(); i++) {
                                String line = lineList.get(i).getHostName();
                                if (selectedLine.equals(line)) {
                                    lineAdapter.refresh(i);
                                    break;
                                }
                            }
                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.refresh(0);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(selectedCity)) {
                        if (TextUtils.isEmpty(searchText)) {
                            lineList = BaseActivity.activityHelper.listServersByProvinceOrdered(selectedArea, selectedProvince, "hostname", lineSortFlag);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.activityHelper.searchServersByProvinceAndHostOrdered(selectedArea, selectedProvince, "hostname", lineSortFlag,searchText);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        }
                    } else {
                        if (TextUtils.isEmpty(searchText)) {
                            lineList = BaseActivity.activityHelper.listServersByCityOrdered(selectedArea, selectedProvince, selectedCity, "hostname", lineSortFlag);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        } else {
                            lineList = BaseActivity.activityHelper.searchServersByCityAndHostOrdered(selectedArea, selectedProvince, selectedCity, "hostname", lineSortFlag,searchText);
                            lineAdapter = new LineManyAdapter(getContext(), lineList);
                            lineListView.setAdapter(lineAdapter);
                            // line on adapter or first one
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (int i = 0; i < lineList.size(); i++) {
                                    String line = lineList.get(i).getHostName();
                                    if (selectedLine.equals(line)) {
                                        lineAdapter.refresh(i);
                                        break;
                                    }
                                }
                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.refresh(0);
                            }
                        }
                    }
                }
            }
        });

        // Speed, rate and collect sorts reorder lineList in memory instead of querying the
        // database.
        this.speedSortButtonListener();
        this.rateSortButtonListener();
        this.collectSortButtonListener();
        // The batch ping goes through BatchSpeedManyClickListener, which reaches this fragment's
        // lineList, lineAdapter and batchSpeedImage.
        this.batchSpeedImage.setOnClickListener(new BatchSpeedManyClickListener(this));

        // choose skill image listener
        this.skillImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity with page set to 2 and finishes this screen's activity.
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("page", 2);
                startActivity(intent);
                getActivity().finish();
            }
        });

        // contact cs image listener
        this.contactCsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An informational dialog only; its OK button does nothing beyond closing it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("提示：");
                builder.setMessage("请联系你的销售服务商。");
                builder.setPositiveButton("确定", (dialog, which) -> {

                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        this.flushLineImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh starts only when a network is available; otherwise an error dialog is
                // shown.
                if (NetworkUtils.isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    // Created here on the UI thread, so its callback runs there and the download
                    // and timeout threads can post arg1 codes: 0 failure, 1 progress in arg2, 3
                    // done, and 4 the follow-up that rebuilds the lists.
                    progressHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.arg1)
                            {
                                // Failure fills the bar, shows a notice and hides the bar; the
                                // break leads to the lines after the switch, which clear
                                // refreshing and stop the timeout loop.
                                case 0: // failed
                                    progressBar.setProgress(100);
                                    Toast.makeText(getContext(), "无法刷新线路,请稍后再次", Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    break;
                                case 1: // downloading
                                    // Progress returns early and leaves refreshing set, so the
                                    // timeout keeps counting.
                                    progressBar.setProgress(msg.arg2);
                                    return true;
                                case 3: // done
                                    // Done clears refreshing after the switch and schedules code 4
                                    // half a second later, so the full bar stays visible briefly
                                    // before it is hidden.
                                    progressBar.setProgress(100);
                                    Message msg1 = new Message();
                                    msg1.arg1 = 4;
                                    progressHandler.sendMessageDelayed(msg1, 500);
                                    break;
                                case 4:
                                    Toast.makeText(getContext(), "已经完成刷新线路", Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    // refresh dropdown spinner
                                    populateSpinners();
                                    return true;
                                default:
                                    return true;
                            }
                            refreshing = false;
                            return true;
                        }
                    });
                    // The bar is reset and refreshing is set before the timer starts, because the
                    // timer loop ends at once if refreshing is false.
                    progressBar.setProgress(0);
                    refreshing = true;
                    startRefreshTimer();
                    AppController appController = ((AppController)getActivity().getApplicationContext());
                    // The domain from AppController replaces the token sys2_domainname in the
                    // configured URL.
                    String url = getString(R.string.url_flushlinelist);
                    url = url.replace("sys2_domainname", appController.getSys2DomainName());
                    // The file is saved as vpngate.csv in the cache directory, the same name
                    // loadCsvFile opens.
                    downloadCsv(url, "vpngate.csv");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.network_error));
                    builder.setMessage(getString(R.string.network_error_message));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Dismiss Dialog
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
    }

    // refresh timeout: reports a failure after 15 seconds of refreshing
    private void startRefreshTimer() {
        // One worker polls refreshing once a second, and after 15 ticks with it still true it
        // posts code 0 and clears the flag. For example, a download finishing at 9 seconds has
        // code 3 clear refreshing, and the loop stops at its next check without a failure.
        ExecutorService exec = Executors.newFixedThreadPool(2);
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                int timeClick = 0;
                while (refreshing) {
                    timeClick++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // timeClick counts completed sleeps, so the failure is sent about 15 seconds
                    // after the start; an interrupted sleep is printed and still counts.
                    if (timeClick>=15) {
                        Message msg1 = new Message();
                        msg1.arg1 = 0;
                        progressHandler.sendMessage(msg1);
                        refreshing = false;
                        break;
                    } else {
                        continue;
                    }
                }
            }
        };
        exec.execute(refreshTask);
        exec.shutdown();
    }

    /**
     * Derives secstr from the user name and builds an OkHttpClient. It passes url, cache path,
     * file name, client, UserID and secstr to the request. The overridden onProgress posts code 1,
     * and the overridden a() calls loadCsvFile.
     */
    private void downloadCsv(String url, String fName) {
        String uid = ((AppController)getActivity().getApplicationContext()).getUserName();
        // secstr is the MD5 hex of the user name; characters 6 to 11 of that are hashed again, and
        // characters 8 to 13 of the second hash are kept, giving six hex digits. An empty user
        // name makes md5 return an empty string, and substring(6, 12) then throws
        // StringIndexOutOfBoundsException.
        String secstr = md5(uid);
        secstr = md5(secstr.substring(6, 12));
        secstr = secstr.substring(8, 14);
        final OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        // Connect, read and write each time out at 10 seconds with no automatic retry; the refresh
        // timer gives up at 15 seconds regardless.
        clientBuilder.retryOnConnectionFailure(false);
        final OkHttpClient client = clientBuilder.build();
        c.b.b.b_2.j request = c.b.a_2.a(url, getContext().getCacheDir().getPath(), fName);
        request.a("downloadCSV");
        request.a("UserID", uid);
        request.a("secstr", secstr);
        request.a(c.b.b.f_2.MEDIUM);//设置优先级
        request.a(client);
        c.b.b.b_2 mDownload = request.a();
        mDownload.a(new c.b.f.e_2(){
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // An unknown total of 0 or less is taken as 1,200,000 bytes; for example, 300,000
                // bytes written gives 300000*100/1200000 = 25. The product is computed in long
                // before the division.
                if (totalSize<=0) totalSize = 1200000;
                progressValue = (int)(bytesWritten*100/totalSize);
                Message msg1 = new Message();
                msg1.arg1 = 1;
                msg1.arg2 = progressValue;
                progressHandler.sendMessage(msg1);
            }
        });
        mDownload.a(new c.b.f.d_2() {
            @Override
            public void a () {
                // Parses the downloaded file under the same name downloadCsv was given.
                loadCsvFile("vpngate.csv");
            }
        });
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
     * charset, or an empty string for null or empty input or when MD5 is unavailable.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // b & 0xff turns the signed byte into 0 to 255, and one-digit results get a
                // leading zero; for example, byte -1 gives "ff" and byte 10 gives "0a".
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the cached CSV, skips its first two lines, and splits the rest into config lines and
     * server lines. It then replaces the database contents and posts code 3 after 200 ms; any
     * error posts code 0.
     */
    private void loadCsvFile(String csvFile) {
        BufferedReader br = null;
        try {
            // A failure to open posts code 0 and leaves br null, so the parsing block is skipped.
            br = new BufferedReader(new FileReader(getContext().getCacheDir().getPath().concat("/").concat(csvFile)));
        } catch (IOException e1) {
            e1.printStackTrace();
            Message msg1 = new Message();
            msg1.arg1 = 0;
            msg1.arg2 = R.string.csv_file_error;
            progressHandler.sendMessage(msg1);
        }
        if (br != null) {
            String line = "";
            int linecount = 0;

            try {
                List<String> configs = new ArrayList<String>();
                List<String> servers = new ArrayList<String>();
                while ((line = br.readLine()) != null) {
                    // linecount 0 and 1 are skipped, so a five-line file yields three data lines;
                    // every later line is kept, blank ones included.
                    if (linecount >= 2) // skip the first two lines
                    {
                        // Lines starting with startconfig are configs, and everything else is
                        // treated as a server row.
                        if (line.startsWith("startconfig")) {
                            configs.add(line);
                        } else {
                            servers.add(line);
                        }
                    }
                    linecount++;
                }
                // 整个文件读完后才替换旧的线路
                BaseActivity.activityHelper.deleteAllServersAndConfigs();
                BaseActivity.activityHelper.insertServers(servers);
                BaseActivity.activityHelper.insertConfigs(configs);

                Message msg1 = new Message();
                msg1.arg1 = 3;
                // The delay comes before code 3, whose handler then fills the bar and schedules
                // code 4.
                progressHandler.sendMessageDelayed(msg1, 200);
            } catch (Exception e) {
                // error parsing csv file
                e.printStackTrace();
                Message msg1 = new Message();
                msg1.arg1 = 0;
                msg1.arg2 = R.string.csv_file_error_parsing;
                progressHandler.sendMessage(msg1);
            } finally {
                try {
                    // br is not null here, because this block runs only when opening succeeded.
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the latency column's tap handler, which reorders lineList in place and redraws it
     * without a database query.
     */
    private void speedSortButtonListener() {
        // sort button listener
        this.displaySpeedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first tap (flag false) the list is sorted ascending and then descending.
                // Collections.sort is stable, so the descending comparator decides the order and
                // rows it ranks equal keep their ascending order. The next tap returns to the
                // ascending sort alone.
                if (!speedSortFlag) {
                    speedSortFlag=true;
                    displaySpeedImage.setImageResource(R.drawable.displayspeed2);
                    Collections.sort(lineList, new LatencyAscComparator());
                    Collections.sort(lineList, new LatencyDescComparator());
                } else {
                    speedSortFlag=false;
                    displaySpeedImage.setImageResource(R.drawable.displayspeed);
                    Collections.sort(lineList, new LatencyAscComparator());
                }
                lineAdapter.notifyDataSetChanged();
            }
        });
    }

    private void rateSortButtonListener() {
        // sort button listener
        this.displayRateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same two-state toggle as the speed column, using the Load comparators; the other
                // columns' flags are left unchanged.
                if (!rateSortFlag) {
                    rateSortFlag=true;
                    displayRateImage.setImageResource(R.drawable.displayrate2);
                    Collections.sort(lineList, new LoadAscComparator());
                    Collections.sort(lineList, new LoadDescComparator());
                } else {
                    rateSortFlag=false;
                    displayRateImage.setImageResource(R.drawable.displayrate);
                    Collections.sort(lineList, new LoadAscComparator());
                }
                lineAdapter.notifyDataSetChanged();
            }
        });
    }

    private void collectSortButtonListener() {
        // sort button listener
        this.displayCollectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle using the Collect comparators, and again the other columns' flags
                // and icons stay as they are.
                if (!collectSortFlag) {
                    collectSortFlag=true;
                    displayCollectImage.setImageResource(R.drawable.displaycollet2);
                    Collections.sort(lineList, new CollectAscComparator());
                    Collections.sort(lineList, new CollectDescComparator());
                } else {
                    collectSortFlag=false;
                    displayCollectImage.setImageResource(R.drawable.displaycollet);
                    Collections.sort(lineList, new CollectAscComparator());
                }
                lineAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Context item calls go to each fragment in turn while they return false, and this method
     * returns the base result, so getUserVisibleHint confines the action to the visible fragment.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The host name comes from the row view's lmlineHostName text, while the IP comes from
            // lineList at the menu position, so the list must still match the rows shown.
            TextView linetv = (TextView) info.targetView.findViewById(R.id.lmlineHostName);
            String lineName = linetv.getText().toString();
            String ipAddr = lineList.get(info.position).getIp();
            // Rows with an empty host name ignore both menu actions.
            if (!TextUtils.isEmpty(lineName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_ping:
                        pingLine(ipAddr, lineName);
                        break;
                    case R.id.linelist_copy:
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the host name as plain text labelled LineName and confirms with a
                        // toast.
                        clipboard.setPrimaryClip(ClipData.newPlainText("LineName", lineName));
                        Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Opens a dialog whose pingrow text view receives ping output, runs PingRunner.ping on one
     * pool and a polling reader on another, and schedules a completion toast four seconds later.
     */
    private void pingLine(String lineIp, String lineName) {
        final int threadScale = 4;
        final int echoPackets = 6;
        final TextView pingOutput;
        c.a.a.f_2.d_2 dialogBuilder = new c.a.a.f_2.d_2(getContext());
        dialogBuilder.b("测速: " + lineName);
        dialogBuilder.a(R.layout.layout_oneping, true);
        dialogBuilder.a(getResources().getColor(R.color.colorPrimaryDark));
        dialogBuilder.d(android.R.color.white);
        dialogBuilder.a("关闭");
        dialogBuilder.b(getResources().getColor(android.R.color.white));
        dialogBuilder.c();
        dialogBuilder.a((dialogInterface, which) -> { });

        final c.a.a.f_2 dialog = dialogBuilder.a();
        pingOutput = (TextView) dialog.findViewById(R.id.pingrow);
        dialog.show();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog is widened to 90% of the display width after show; for example, a 1080-pixel
        // display gives 972.
        lp.width = (int) (display.getWidth() * 0.9); //设置宽度
        dialog.getWindow().setAttributes(lp);

        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();
        // 离开页面后 getActivity() 为空，测速线程和计时器用这里取到的 Activity
        final Activity activity = getActivity();
        // One PingResult is shared by both workers: PingRunner.ping is given it, and the reader
        // polls isFinished and getLastLine. The values 4 and 6 are passed as threadScale and
        // echoPackets.
        final PingResult pr = new PingResult(lineIp, threadScale, echoPackets, new StringBuffer());
        pr.setFinished(false);
        final ExecutorService loopPing = Executors.newFixedThreadPool(threadScale);
        Runnable showRun = new Runnable() {
            @Override
            public void run() {
                String oldOutput = "";
                // 结束标志在读取之前取得，结束前的最后一行也会显示
                boolean finished = false;
                // Polls without pause until finished, posting a line only when it differs from the
                // last one posted; two equal consecutive last lines are shown once.
                while (!finished) {
                    finished = pr.isFinished();
                    final String output = pr.getLastLine();
                    if (!TextUtils.isEmpty(output)) {
                        if (!oldOutput.equals(output)) {
                            oldOutput = output;
                            // pingOutput belongs to the dialog, so appending is done on the UI
                            // thread through the activity captured above.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pingOutput.append("\n" + output);
                                }
                            });
                        }
                    }
                }
            }
        };
        loopPing.execute(showRun);

        final ExecutorService doPing = Executors.newFixedThreadPool(threadScale);
        Runnable launchRun = new Runnable() {
            @Override
            public void run() {
                 PingRunner.ping(pr);
            }
        };
        doPing.execute(launchRun);
        // shutdown only blocks new submissions; the reader and the ping already submitted keep
        // running to completion.
        loopPing.shutdown();
        doPing.shutdown();

        while (true) {
            if (loopPing.isShutdown()&&doPing.isShutdown()) {
                break;
            }
        }
        // Runs on a new Timer thread 4000 ms after scheduling and switches to the captured
        // activity's UI thread to show the toast.
        TimerTask mTimerTask = new TimerTask() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "已完成单个测速", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(mTimerTask, 4000);
    }
}
