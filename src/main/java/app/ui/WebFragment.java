/*
 * Displays a web page in a WebView with JavaScript and file access switched on. The URL, and
 * optionally a title, come from the arguments built by the two factory methods, and onCreateView
 * loads the URL straight away. While resumed it shows the activity's back button and, when a title
 * was given, writes it into the activity's title view. onPause hides the back button again.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;

import interfaces.RadioXdevelInterface;

public class WebFragment extends Fragment {
    public static final String TAG = WebFragment.class.getSimpleName();
    private String pageUrl;
    private String pageTitle;
    private RadioXdevelInterface listener;
    View rootView;
    WebView webView;

    public WebFragment() {
        // Required empty public constructor
    }

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("param1", url);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebFragment newInstanceWithTitle(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("param1", url);
        args.putString("param2", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requesting focus after the load starts lets key and navigation input reach the page.
     */
    private void loadUrl(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageUrl = getArguments().getString("param1");
            // Absent when the fragment is built through newInstance; pageTitle then stays null and
            // onResume keeps the current title.
            pageTitle = getArguments().getString("param2");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        webView = rootView.findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {

            // Every link is loaded in this same WebView, and returning true keeps the system from
            // handing the link to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        loadUrl(pageUrl);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause (){
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume (){
        super.onResume();
        // Paired with onPause, which hides it, so the button is visible only while this page is in
        // front.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        Log.d(TAG, "onResume mMenuTitle " + pageTitle);
        if (pageTitle != null)
            ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(pageTitle);
    }
}
