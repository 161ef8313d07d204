// Stand-in for the dialogs library's folder chooser (the served 0.9.6.0 is built on the old support library and cannot take an androidx FragmentManager): lists real folders and answers the host activity's FolderCallback.
package com.afollestad.materialdialogs.folderselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderChooserDialog extends DialogFragment {
    private static final String PATH = "path";
    private File folder;
    private boolean chosen;

    public interface FolderCallback {
        void onFolderSelection(FolderChooserDialog dialog, File folder);

        void onFolderChooserDismissed(FolderChooserDialog dialog);
    }

    public static class Builder {
        /**
         * The default here is the root folder, while the library's Builder starts at the external
         * storage directory.
         */
        private String initialPath = "/";
        private String tag;

        public Builder(Context context) { }

        public Builder initialPath(String initialPath) {
            this.initialPath = initialPath;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public FolderChooserDialog show(FragmentManager fragmentManager) {
            FolderChooserDialog dialog = new FolderChooserDialog();
            Bundle arguments = new Bundle();
            arguments.putString(PATH, initialPath);
            dialog.setArguments(arguments);
            dialog.show(fragmentManager, tag);
            return dialog;
        }
    }

    /** ".." then the subfolders of the current folder; a tap walks into one, the button chooses the current one. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        folder = new File(savedInstanceState != null ? savedInstanceState.getString(PATH) : requireArguments().getString(PATH));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, entries());
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(folder.getAbsolutePath())
                .setSingleChoiceItems(adapter, -1, (d, which) -> {
                    String name = adapter.getItem(which);
                    folder = name.equals("..") ? folder.getParentFile() : new File(folder, name);
                    adapter.clear();
                    adapter.addAll(entries());
                    ((AlertDialog) d).getListView().clearChoices();
                    ((AlertDialog) d).setTitle(folder.getAbsolutePath());
                })
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    chosen = true;
                    ((FolderCallback) requireActivity()).onFolderSelection(this, folder);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) for (File child : children) names.add(child.getName());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // The go-up entry here is "..", where the library's default label is "...".
        if (folder.getParentFile() != null) names.add(0, "..");
        return names;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PATH, folder.getAbsolutePath());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!chosen && getActivity() instanceof FolderCallback) ((FolderCallback) getActivity()).onFolderChooserDismissed(this);
    }
}
