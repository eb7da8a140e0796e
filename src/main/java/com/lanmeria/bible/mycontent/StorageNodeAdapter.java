/*
 * Renders a list of storage nodes (folders, bookmarks, notes and section headers) as rows and lets
 * the user reorder them by dragging. getItemViewType and getView sort each node into one of four
 * row layouts. Header rows are picked out by a negative identifier and the rest by the node's type
 * code. A recycled row is reused only when its tag matches the node's class. onDrop walks a
 * dragged node past its neighbours in the shared _nodes array, trading position values and saving
 * each moved node, then asks the ListView to redraw from the reordered array.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.DropListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StorageNodeAdapter extends ArrayAdapter<StorageNode> implements DropListener {
    /**
     * These shared formatters give an English month abbreviation and an unpadded day number, such
     * as "Mar" and "5", whatever the device locale.
     */
    private static final SimpleDateFormat monthformatter = new SimpleDateFormat("MMM", Locale.US);
    private static final SimpleDateFormat dayformatter = new SimpleDateFormat("d", Locale.US);

    StorageNode _nodes[];
    /**
     * This is the year when the adapter was built; note rows compare against it to choose how
     * their date badge is laid out.
     */
    int _year;
    /**
     * getView reuses this for every note row to get the year a note was created, so after the
     * first render it holds the last note's date rather than today's.
     */
    Calendar calendar;
    boolean _isEditing;
    /**
     * This is true when the list shows folders; only then do move handles appear, and only while
     * editing.
     */
    boolean _folderTab;

    public StorageNodeAdapter(Context ctx, StorageNode[] objects, boolean editing, boolean _folderTab) {
        super(ctx, 0, objects);
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        _nodes = objects;
        _isEditing = editing;
        _year = calendar.get(Calendar.YEAR);
        this._folderTab = _folderTab;
    }

    private String getDay(Date date) {
        return dayformatter.format(date);
    }

    private String getMonth(Date date) {
        return monthformatter.format(date);
    }

    @Override
    public int getItemViewType(int position) {
        StorageNode node = _nodes[position];
        // A negative identifier marks a section header, which gets its own view type whatever its
        // type code.
        if (node.identifier < 0)
            return 0;
        // node types: 2 = note, 1 = bookmark, 0 = folder
        if (node.type == 2) {
            return 1;
        } else if (node.type == 1) {
            return 2;
        } else if (node.type == 0) {
            return 3;
        }
        // Unknown type codes share the bookmark view type.
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover the four values getItemViewType returns, 0 to 3.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        StorageNode node = _nodes[position];
        boolean isNightMode = Prefs.boolGet("night_mode");

        if (node.identifier < 0) {
            // Only content rows ever get a tag, so a tagged recycled view belongs to a note,
            // bookmark or folder and cannot serve as a header.
            if (((v == null) || (v.getTag() != null))) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.section_header_row, null);
            }
        } else if (node.type == 2) {
            // Only a row last bound to a Note is reused; untagged or differently tagged views get
            // a fresh layout. The bookmark and folder branches below follow the same rule.
            if ((v == null) || (v.getTag() == null) || (v.getTag().getClass() != Note.class)) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.notes_row, null);
            }
        } else if (node.type == 1) {
            if ((v == null) || (v.getTag() == null) || (v.getTag().getClass() != Bookmark.class)) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.bookmarks_row, null);
            }
        } else if (node.type == 0) {
            if ((v == null) || (v.getTag() == null) || (v.getTag().getClass() != Folder.class)) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.folder_row, null);
            }
        }

        v.setEnabled(true);
        // Headers and nodes with identifier zero stay untagged, which the recycle checks above
        // rely on.
        if (node.identifier > 0) {
            v.setTag(node);
        }

        ImageView editIndicator = (ImageView) v.findViewById(R.id.editIndicator);
        if (editIndicator != null) {
            // The history folder never shows the edit indicator, even in edit mode.
            if (_isEditing && node.identifier != Folder.FOLDERID_HISTORY) {
                editIndicator.setVisibility(View.VISIBLE);
            } else {
                editIndicator.setVisibility(View.GONE);
            }
        }
        TextView txt = (TextView) v.findViewById(R.id.title);
        txt.setText(node.title.trim());
        // Only content rows get the day or night background and title colour; header rows keep
        // their layout's styling.
        if (node.identifier > 0) {
            if (isNightMode) {
                v.setBackgroundResource(R.drawable.flat_notes_row_nightmode);
                txt.setTextColor(Color.WHITE);
            } else {
                v.setBackgroundResource(R.drawable.flat_notes_row);
                txt.setTextColor(Color.BLACK);
            }
        }

        TextView desc = (TextView) v.findViewById(R.id.description);
        ImageView move = (ImageView) v.findViewById(R.id.move);
        if (move != null) {
            if (_folderTab && _isEditing) {
                move.setVisibility(View.VISIBLE);
            } else {
                move.setVisibility(View.GONE);
            }

        }

        String dtxt = null;
        // These are exact class checks, so a subclass of Folder, Bookmark or Note matches none of
        // the branches.
        if (node.getClass() == Folder.class) {
            ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
            if (_isEditing) {
                arrow.setVisibility(View.INVISIBLE);
            } else {
                arrow.setVisibility(View.VISIBLE);
            }

        } else if (node.getClass() == Bookmark.class) {

            if (node.identifier > 0) {
                String todisplay = ((Bookmark) node).reference.toBookChapterVerseString();
                TextView txtref = (TextView) v.findViewById(R.id.reference);
                // The reference line is hidden when the title already is the reference text, for
                // example a bookmark titled with its own chapter and verse, so the same text is
                // not shown twice.
                if (todisplay.compareTo(((Bookmark) node).title.trim()) == 0) {
                    txtref.setVisibility(View.GONE);
                } else {
                    txtref.setText(todisplay);
                    txtref.setVisibility(View.VISIBLE);
                }

            }
            dtxt = ((Bookmark) node).description;
        } else if (node.getClass() == Note.class) {
            // created holds seconds since the epoch; multiplying by 1000L in long arithmetic gives
            // the milliseconds Date expects without int overflow.
            Date date = new Date(node.created * 1000L);
            dtxt = ((Note) node).description;

            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);

            TextView month = (TextView) v.findViewById(R.id.month);
            TextView day = (TextView) v.findViewById(R.id.day);
            // Only the note layout has a day view, and the month view is used together with it.
            if (day != null) {
                // For example, with _year 2024 a note from 5 March 2024 shows "5" over "Mar". One
                // from March 2015 shows "Mar" over "2015" at a smaller size. Any year before 2010
                // shows "Before" over "2010".
                if (year == _year) {
                    day.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
                    month.setText(getMonth(date));
                    day.setText(getDay(date));
                } else if (year < 2010) {
                    day.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    day.setText("Before");
                    month.setText("2010");
                } else {
                    day.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                    day.setText(getMonth(date));
                    month.setText("" + year);
                }

                TextView mytxt = (TextView) v.findViewById(R.id.note_folder);
                View img = v.findViewById(R.id.imgtype);
                // If a node matches parentIdentifier, its title is shown as the note's folder;
                // otherwise the folder label and its icon are hidden.
                StorageNode folder = StorageNodes.nodeWithIdentifier(node.parentIdentifier);
                if (folder == null) {
                    mytxt.setVisibility(View.GONE);
                    img.setVisibility(View.GONE);
                } else {
                    mytxt.setVisibility(View.VISIBLE);
                    mytxt.setText(folder.title);
                    img.setVisibility(View.VISIBLE);
                }

                if (isNightMode) {
                    month.setTextColor(Color.WHITE);
                    day.setTextColor(Color.WHITE);
                } else {
                    month.setTextColor(Color.BLACK);
                    day.setTextColor(Color.BLACK);
                }
            }
        }

        if (desc != null) {
            // A blank or whitespace-only description hides the description view. Folders never set
            // dtxt, so their description is always hidden.
            if (dtxt != null && !"".equals(dtxt.trim())) {
                // bookmarks: 4 lines in landscape on phones, 7 otherwise; everything else 3
                if (node != null && (node.getClass() == Bookmark.class)) {
                    if (AppSingleton.isLandscape() && !AppSingleton.isTablet()) {
                        desc.setMaxLines(4);
                    } else {
                        desc.setMaxLines(7);
                    }
                } else {
                    desc.setMaxLines(3);
                }

                desc.setVisibility(View.VISIBLE);
                desc.setText(dtxt);
                if (isNightMode) {
                    // Light grey keeps description text dimmer than the white title in night mode.
                    desc.setTextColor(0xffdddddd);
                } else {
                    desc.setTextColor(Color.BLACK);
                }
            } else
                desc.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onDrop(ListView lv, int from, int to) {
        // Nodes with a negative position, such as headers, cannot be dragged.
        StorageNode thisnode = _nodes[from];
        StorageNode othernode;
        if (thisnode.position < 0)
            return;
        // When moving up, each step swaps the node with the one above: the node takes that
        // neighbour's position and the neighbour moves down one slot. For example, dragging index
        // 3 to index 1 over neighbours at positions 0 and 1 leaves the dragged node at 0 and them
        // at 1 and 2.
        if (from > to) {
	    	/*
	    	 *  Move up the list
	    	 */
            if ((thisnode.position == 0) || (from == 0))
                return;
            for (; from > to; from--) {
                othernode = _nodes[from - 1];

                // A header above stops the walk, so a node never crosses into another section; it
                // stays wherever it had reached.
                if (othernode.position < 0)
                    break;

                thisnode.position = othernode.position;
                othernode.position++;
                // Each displaced neighbour is saved as it moves; the dragged node is saved once
                // after the loop with its final position.
                othernode.save();
                _nodes[from] = othernode;
                _nodes[from - 1] = thisnode;
            }
            thisnode.save();
        } else if (to > from) {
	    	/*
	    	 *  Move down the list
	    	 */
            if ((from == (_nodes.length - 1)) || (_nodes[from + 1].position <= 0))
                return;
            // Moving down mirrors moving up: the node takes the lower neighbour's position and
            // that neighbour shifts up by one. Any neighbour with a position of zero or below ends
            // the walk, and the move is refused at once if the next row is such a node or the node
            // is already last.
            for (; from < to; from++) {
                othernode = _nodes[from + 1];

                if (othernode.position <= 0)
                    break;

                thisnode.position = othernode.position;
                othernode.position--;
                othernode.save();
                _nodes[from] = othernode;
                _nodes[from + 1] = thisnode;
            }
            thisnode.save();
        }
        // Redraws the visible rows so getView binds them to the reordered _nodes.
        lv.invalidateViews();
    }

    public void setEditing(boolean isEditing) {
        // This affects rows bound after the call; rows already on screen change only when the list
        // redraws.
        _isEditing = isEditing;
    }

}
