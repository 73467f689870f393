/*
 * Shows the books cursor as a grid of cells. Each bind moves the cursor to its position and builds
 * a BookItem from that row. The name and language go into text views, Ion loads the cover into the
 * image view, and a tap passes the book's fields to BooksActivity.openBookChapters. swapCursor
 * replaces the data, closes the old cursor and redraws the whole grid.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;
import com.melleza.R;
import com.melleza.activity.BooksActivity;

import app.book.BookItem;

/**
 * The book grid of BooksActivity: one cell per row of the books cursor, with its cover; a tap opens the book's
 * chapters.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookHolder> {
    private final Context context;
    /**
     * The adapter closes this cursor in swapCursor once a different one replaces it; null means an
     * empty grid.
     */
    private Cursor cursor;

    public BookAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void swapCursor(Cursor newCursor) {
        // Passing the same cursor again skips close, so a refresh does not close the cursor the
        // grid still reads.
        if (cursor != null && cursor != newCursor) {
            cursor.close();
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public BookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookHolder(LayoutInflater.from(context).inflate(R.layout.book_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BookHolder holder, int position) {
        // Every cell reads the one shared cursor, so it must be moved to the row before
        // BookItem.fromCursor reads the current row.
        cursor.moveToPosition(position);
        BookItem book = BookItem.fromCursor(cursor);
        holder.name.setText(book.getBookName());
        holder.language.setText(book.getLanguage());
        // The same drawable serves as placeholder and error image, so a cover that is missing or
        // fails to load looks like one still loading.
        Ion.with(holder.cover).placeholder(R.drawable.aj).error(R.drawable.aj).load(book.getIconImg());
        // The cast requires the adapter's context to be the BooksActivity itself. The lambda
        // captures this bind's book, so a recycled cell opens the book it now shows.
        holder.itemView.setOnClickListener(v -> ((BooksActivity) context).openBookChapters(book.getBookName(),
                book.getBookId(), book.getLanguage(), book.getTotalChapters(), book.getType(), book.getSize(),
                book.getFav(), book.getCover()));
    }

    static class BookHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;
        final TextView language;

        BookHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.bookCover);
            name = view.findViewById(R.id.bookName);
            language = view.findViewById(R.id.bookLanguage);
        }
    }
}
