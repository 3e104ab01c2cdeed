/*
 * Makes one plain View per palette colour: a square sized 40 dp with a margin of an eighth of that
 * on each side, filled with an oval or rectangular GradientDrawable of the colour. The adapter
 * position is the index into colors, and it installs no click handling of its own.
 */
package com.syverio.menphotoeditor.beautylib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A swatch per palette colour; taps are picked up by the list's item touch listener.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.SwatchHolder> {
    private final int[] colors;
    private final boolean isCircle;
    private final int size;

    public ColorAdapter(Context context, int[] colors, boolean isCircle) {
        this.colors = colors;
        this.isCircle = isCircle;
        // 40 dp in pixels, worked out once; at density 2.0 that is 80 px.
        this.size = Math.round(40 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View swatch = new View(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        // An eighth of the size on each side: with 80 px swatches, 10 px margins.
        params.setMargins(size / 8, size / 8, size / 8, size / 8);
        swatch.setLayoutParams(params);
        return new SwatchHolder(swatch);
    }

    @Override
    public void onBindViewHolder(SwatchHolder holder, int position) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(isCircle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        shape.setColor(colors[position]);
        holder.itemView.setBackground(shape);
        // Only the RGB part is formatted: 0xFF1E88E5 is described as "#1E88E5".
        holder.itemView.setContentDescription(String.format("#%06X", colors[position] & 0xFFFFFF));
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    static class SwatchHolder extends RecyclerView.ViewHolder {
        SwatchHolder(View itemView) {
            super(itemView);
        }
    }
}
