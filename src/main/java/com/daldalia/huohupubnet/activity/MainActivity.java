package com.daldalia.huohupubnet.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 主界面。
 */
public class MainActivity extends AppCompatActivity {
}
