/*
 * Lists downloadable files parsed from JSON strings into FileObject rows. Each row shows the file
 * name followed by its size. Tapping a row hands the file path to whatever app views that URI.
 * startDownload queues a URL with the system DownloadManager instead of opening it. The list is
 * only appended to, and the whole set is refreshed after each entry.
 */
package th.go.obvivex.app.library.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import th.go.obvivex.app.R;
import th.go.obvivex.app.library.Object.FileObject;

public class FileList extends RecyclerView.Adapter<FileList.ViewHolder> {
    private FragmentActivity parent_view;
    protected static String LOG = "MatchList_2 ::";
    /**
     * File rows in display order, read by position in onBindViewHolder.
     */
    List<FileObject> slo;
    private String json;
    private String fn_name;

    private View itemView;
    public FileList(FragmentActivity parent_view){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
    }
    public FileList(FragmentActivity parent_view, ArrayList<String>  array){
        this.parent_view = parent_view;
        slo = new ArrayList<>();
        addDataArray(array);
    }

    /**
     * Each string must hold string values for "filename", "filepath" and "filesizes". A missing
     * key makes get return null, and getAsString on it throws.
     */
    public void addDataArray(ArrayList<String> array) {
        for(int i = 0; i < array.size(); ++i) {
            String str = array.get(i);
            JsonElement element = (new JsonParser()).parse(str);
            JsonObject obj = (JsonObject)element;
            FileObject Slo = new FileObject();
            Slo.setFilename(obj.get("filename").getAsString());
            Slo.setFilepath(obj.get("filepath").getAsString());
            Slo.setFilesizes(obj.get("filesizes").getAsString());
            slo.add(Slo);
            // Refreshes the entire list after each entry rather than once at the end. Four files
            // cause four refreshes.
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_file, parent, false);

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_subject;
        public LinearLayout block_list;
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            txt_subject = v.findViewById(R.id.txt_subj);
            block_list = v.findViewById(R.id.block_alert_list);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final FileObject sl = slo.get(position);
            // The name and size are joined with a space, so "guide.pdf" and "1.2 MB" display as
            // "guide.pdf 1.2 MB".
            holder.txt_subject.setText(sl.getFilename().toString()+" "+sl.getFilesizes());
            holder.block_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored path is used as the URI unchanged, so it must be a full URL or
                    // URI. If no installed app handles it, startActivity throws
                    // ActivityNotFoundException.
                    String path = sl.getFilepath().toString();
                    Intent browse = new Intent(Intent.ACTION_VIEW);
                    browse.setData(Uri.parse(path));
                    // The tapped view's context starts the viewer, not the stored activity.
                    view.getContext().startActivity(browse);
                }
            });
    }
    /**
     * Gets DownloadManager from the given view's context and queues the URL with desc as its
     * notification description.
     */
    public void startDownload(String url,String desc,View v) {
        DownloadManager mManager = (DownloadManager) v.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(url));
        mRequest.setDescription(desc);
        // enqueue returns a download id, which is not kept, so this download cannot be queried or
        // cancelled from here.
        mManager.enqueue(mRequest);
    }

    @Override
    public int getItemCount() {
        return this.slo.size();
    }
}
