/*
 * Shows a directory as an expandable tree of rows inside a horizontally scrollable RecyclerView.
 * The flat fileNodes list is the only model: refreshData fills it with level-0 entries, and a row
 * click goes through FileTreeAdapter.handleItemClick, which splices a folder's children in right
 * after it or removes the run of deeper rows that follows it, then reports to the jk listener. The
 * setters change fields the adapter reads at bind time and then re-render; a sort change rebuilds
 * the list from the current directory. At every level, folders come before files.
 */
package kawaii.vie;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileAwzxView extends HorizontalScrollView {
    /**
     * Read in three places: the one-time width clamp in onMeasure, and the row minimum width and
     * text maximum width set when each view holder is created.
     */
    private int minLevelWidth = 250; // 每层最小宽度（dp）
    /**
     * Static, so shared by every instance; the constructor only ever sets it to true, and rows use
     * the custom font only when typeface also loaded.
     */
    private static boolean customFontEnabled;
    private Bitmap folderBitmap, fileBitmap, emptyBitmap; // 文件夹图标 文件图标 空文件夹的文件图标
    private boolean isNightMode = false; // 默认关闭黑夜模式
    /**
     * Null until setP is called; when isRegex is false it holds the plain text used for substring
     * highlighting.
     */
    private String regexPattern; // 正则字符串
    private boolean isRegex = false; // 是否是正则
    private final Context context;
    private final RecyclerView recyclerView;
    private final FileTreeAdapter treeAdapter;
    /**
     * Rows in display order: each expanded folder's descendants sit directly after it with a
     * larger level, which collapseDirectory depends on.
     */
    private final List<FileNode> fileNodes = new ArrayList<>();
    private Comparator<File> sortComparator; // 排序方式
    private jk clickListener; // 点击回调
    /**
     * Lets the width clamp in onMeasure run on the first measure pass only.
     */
    private boolean isFirstLoad = true;

    private static Typeface typeface ;


    /**
     * Both callbacks get the file, whether it is a directory, the expanded flag after any toggle,
     * and whether the folder lists no children.
     */
    public interface jk {
        void onItemClick(File file, boolean isFolder, boolean isExpanded, boolean isEmpty);
        void onItemLongClick(File file, boolean isFolder, boolean isExpanded, boolean isEmpty);
    }

    public FileAwzxView(Context context) {
        this(context, null);
    }

    public FileAwzxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    

    public FileAwzxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // 读取字体
        String fontType = mk.readFile(context.getFilesDir() + "/sz/全局字体"); 
        if ("true".equals(fontType)) {
            customFontEnabled = true;
            File fontFile = new File(context.getFilesDir(), "/diy/全局字体");
            if (fontFile.exists() && fontFile.isFile()) {
            try {
                    // A failure is only printed and leaves typeface null, so onCreateViewHolder
                    // skips setTypeface.
                    typeface = Typeface.createFromFile(fontFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(80);
        // Stretches the RecyclerView to at least the scroll view's width, so rows fill the screen
        // when they are narrower.
        setFillViewport(true);

        // 创建RecyclerView
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Vertical list; the outer HorizontalScrollView gives sideways scrolling for deeply
        // indented rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setFadingEdgeLength(80);

        // 设置适配器
        treeAdapter = new FileTreeAdapter();
        recyclerView.setAdapter(treeAdapter);

        addView(recyclerView);

        // 加载初始数据
        File startDir = Environment.getExternalStorageDirectory(); // 默认路径
        // No listener is set yet at this point, so the callback refreshData fires for this first
        // load reaches nobody.
        refreshData(startDir);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFirstLoad) {
            // Example: with 250 dp at density 2.0, minPx is 500; a parent offering 400 px is
            // replaced by an EXACTLY spec of 500 px.
            int minPx = (int) dp(minLevelWidth);
            if (MeasureSpec.getSize(widthMeasureSpec) < minPx) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(minPx, MeasureSpec.EXACTLY);
            }
            isFirstLoad = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // 公开方法：设置最小宽度
    public void setM(int widthDp) {
        // The new width affects row holders created from now on, because the widths are copied
        // into each holder when it is created.
        this.minLevelWidth = widthDp;
        // 触发重新布局
        requestLayout();
    }

    // 公开方法：设置正则
    public void setP(String pattern) {
        // Null disables highlighting: an empty pattern makes onBindViewHolder use the default text
        // colour.
        if (pattern == null) {
            this.isRegex = false;
            this.regexPattern = ""; // 默认
            treeAdapter.notifyDataSetChanged();
            return;
        }
        // 检测是否被斜杠包裹
        this.isRegex = pattern != null
                && pattern.length() >= 2
                && pattern.startsWith("/")
                && pattern.endsWith("/");
        if (isRegex) {
            // 提取中间的正则表达式
            this.regexPattern = pattern.substring(1, pattern.length() - 1);
            try {
                Pattern.compile(regexPattern);
            } catch (PatternSyntaxException e) {
                this.isRegex = false; // 无效正则只按文字搜索
            }
        } else {
            this.regexPattern = pattern;
        }
        treeAdapter.notifyDataSetChanged();
    }

    // 公开方法：设置黑夜模式
    public void setN(String type) {
        // Only the exact string "true" turns night mode on; null or anything else turns it off.
        this.isNightMode = "true".equals(type);
        treeAdapter.notifyDataSetChanged();
    }
    
    public void setS(String order) {
        if (order == null) {
            sortComparator = null;
        } else {
            // An unknown key leaves the comparator null, and loading then falls back to
            // case-insensitive name ascending, the same as "首字顺".
            switch (order) {
                case "首字顺": 
                    sortComparator = (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName());
                    break;
                case "首字逆": 
                    sortComparator = (f1, f2) -> f2.getName().compareToIgnoreCase(f1.getName());
                    break;
                case "时间顺": 
                    // Ascending by modification time, oldest first; "时间逆" below puts the newest
                    // first.
                    sortComparator = Comparator.comparingLong(File::lastModified);
                    break;
                case "时间逆": 
                    sortComparator = (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified());
                    break;
                default:
                    sortComparator = null;
                    break;
            }
        }
        // Rebuilds from the current directory, so every expanded folder collapses back to the
        // top-level list.
        refreshData(); // 使用当前路径刷新
    }
    
    public void setI(Bitmap folder, Bitmap file, Bitmap empty) {
        this.folderBitmap = folder;
        this.fileBitmap = file;
        this.emptyBitmap = empty;

        // Icons are read at bind time, so every visible row must be re-bound to show them.
        treeAdapter.notifyDataSetChanged();
    }

    public void setJ(jk listener) {
        this.clickListener = listener;
    }

    // 文件树节点类
    private static class FileNode {
        final File file;
        boolean isExpanded;
        /**
         * 0 for top-level rows; each expansion adds 1. This sets the indent and marks where a
         * collapse stops.
         */
        final int level;

        FileNode(File file, boolean isExpanded, int level) {
            this.file = file;
            this.isExpanded = isExpanded;
            this.level = level;
        }
    }

    // 适配器实现
    private class FileTreeAdapter extends RecyclerView.Adapter<FileAwzxViewHolder> {

        @NonNull
        @Override
        public FileAwzxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Row layout: an outer horizontal container wraps an inner one holding a 25 dp rounded
            // icon card and the name text with a 12 dp gap.
            LinearLayoutCompat  container = new LinearLayoutCompat(context);
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            container.setOrientation(LinearLayoutCompat.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            
            
           LinearLayoutCompat container2 = new LinearLayoutCompat(context);
            container2.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            container2.setOrientation(LinearLayoutCompat.HORIZONTAL);
            container2.setGravity(Gravity.CENTER_VERTICAL);

            ImageView iconView = new ImageView(context);
            CardView card = new CardView(context);
            card.setRadius((int) dp(5)); 
            card.setCardBackgroundColor(Color.TRANSPARENT);// 背景色
            card.setCardElevation(0); // 阴影效果（可选）
            LinearLayoutCompat.LayoutParams cp =
                    new LinearLayoutCompat.LayoutParams((int) dp(25), (int) dp(25));
            card.setLayoutParams(cp);

            LinearLayoutCompat.LayoutParams ip =
                            new LinearLayoutCompat.LayoutParams((int) dp(25), (int) dp(25));
            iconView.setLayoutParams(ip);
            card.addView(iconView);
            container2.addView(card);

            TextView textView = new TextView(context);
            LinearLayoutCompat.LayoutParams tp =
                    new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            tp.setMarginStart((int) dp(12));
            textView.setLayoutParams(tp);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(Color.BLACK);
            // Leaves room for the icon and its gap: 250 dp minus 37 dp gives a 213 dp limit on the
            // name.
            textView.setMaxWidth((int) dp(minLevelWidth) - (int) dp(12 + 25));
            
            if(customFontEnabled && typeface != null){
                textView.setTypeface(typeface);
            }
            // Keeps short names from making rows narrower than one level's width, so the tap area
            // stays wide.
            container2.setMinimumWidth((int) dp(minLevelWidth));
            container2.addView(textView);
             container.addView(container2);

            return new FileAwzxViewHolder(container, iconView, textView);
        }

        @Override
        public void onBindViewHolder(@NonNull FileAwzxViewHolder holder, int position) {
            // Holders are reused, so every branch below sets both icon and colour again to
            // overwrite the previous row's values.
            FileNode node = fileNodes.get(position);
            File file = node.file;

            holder.textView.setText(file.getName());
        
            // 设置文件名文本颜色
            if (file.getName().equals("没有文件")) {
                // The placeholder added for an empty or unreadable folder is recognised only by
                // this name, so a real file with that name is drawn the same way.
                holder.iconView.setImageBitmap(emptyBitmap);
                holder.textView.setTextColor(Color.GRAY);
                
            } else if (file.isDirectory()) {
                
                holder.iconView.setImageBitmap(folderBitmap);
                holder.textView.setTextColor(isNightMode ? Color.WHITE : Color.BLACK);
            } else {
                // Only plain files are highlighted: an empty pattern means default colour;
                // otherwise a regex full match, or else a substring match on the same text, turns
                // the name red.
                holder.iconView.setImageBitmap(fileBitmap);
        
                // 处理普通文件的文本颜色
                if ("".equals(regexPattern)) {
                    holder.textView.setTextColor(isNightMode ? Color.WHITE : Color.BLACK);
                } else {
                    // 使用正则匹配并处理空指针异常
                    if (isRegex
                            && regexPattern != null
                            && file.getName().matches(regexPattern)) {
                        // 正则成功
                        holder.textView.setTextColor(Color.RED);
                    } else {
                        // 搜索匹配（空安全处理）
                        if (regexPattern != null
                                && file.getName().contains(regexPattern)) {
                            // Reached both for plain-text patterns and for a regex that did not
                            // match; in the second case the regex source is also tried as literal
                            // text.
                            holder.textView.setTextColor(Color.RED);
                        } else {
                            holder.textView.setTextColor(isNightMode ? Color.WHITE : Color.BLACK);
                        }
                    }
                }
            }
            // Indent grows by 40 dp per level on top of a fixed 12 dp; example: level 2 gives 2 ×
            // 40 + 12 = 92 dp.
            int horizontalPadding = (int) (node.level * dp(40) + dp(12)); // 核心逻辑：固定间距+动态层级
            holder.itemView.setPadding(horizontalPadding, (int)dp(12), (int)dp(12), (int)dp(12));
            // This replaces any ripple left from an earlier bind with a fresh colour drawable
            // before it is wrapped, so ripples do not nest on reused rows.
            holder.itemView.setBackgroundColor(Color.parseColor("#01000000"));
            // 创建水波纹渲染器（指定颜色 + 遮罩绑定）
            RippleDrawable rippleDrawable = new RippleDrawable(
                    ColorStateList.valueOf(Color.parseColor("#d1fdf8")), 
                    holder.itemView.getBackground(), // 继承条目背景
                    null // 无需遮罩
            );

            // 替换条目的背景为水波纹
            holder.itemView.setBackground(rippleDrawable);

            // 点击事件处理
            holder.itemView.setOnClickListener(v -> {
                // Reads the position at click time instead of the bound position, because inserts
                // and removals above this row shift it after binding.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    handleItemClick(adapterPosition);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                // The long click reports the file and node captured when the row was bound, not
                // the node at the current position.
                if (adapterPosition != RecyclerView.NO_POSITION
                        && clickListener != null
                        && adapterPosition >= 0) { // 双重校验确保有效位置
                    try {
                        if (adapterPosition < fileNodes.size()) {
                            boolean isFolder = file.isDirectory();
                            // listFiles returns null for unreadable folders, so those count as
                            // empty along with folders that have no entries.
                            boolean isEmpty = isFolder && (file.listFiles() == null || file.listFiles().length == 0);
                            clickListener.onItemLongClick(file, isFolder, node.isExpanded, isEmpty);
                            return true;
                        } 
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return fileNodes.size();
        }

        private void handleItemClick(final int position) {
            // Guards against a position that is stale after the list shrank.
            if (position < 0 || position >= fileNodes.size()) {
                // 安全处理无效索引
                return; 
            }
            FileNode node = fileNodes.get(position);
            File file = node.file;
            // 判断是否为文件夹
            boolean isFolder = file.isDirectory();
            // The toggle runs before the callback, so the listener sees the state after the click:
            // true right after expanding.
            if (isFolder) {
                if (node.isExpanded) {
                    // 折叠文件夹
                    collapseDirectory(position, node);
                } else {
                    // 扩展文件夹
                    expandDirectory(position, node);
                }
            }
            // 触发文件夹点击事件（包含展开状态和文件夹类型）
            notifyItemClick(file, isFolder, node.isExpanded, 
                       isFolder && (file.listFiles() == null || file.listFiles().length == 0));
        }
        private void collapseDirectory(int position, FileNode node) {
            // Example: a level-1 folder at 3 followed by rows 4 (level 2), 5 (level 3), 6 (level
            // 2) and 7 (level 1) removes rows 4 to 6, so removedCount is 3.
            int startRemoveIndex = position + 1;
            int removedCount = 0;
    
            // 向后遍历移除子节点
            for (int i = startRemoveIndex; i < fileNodes.size(); ) {
                FileNode currentNode = fileNodes.get(i);
                // A folder's descendants are all deeper than it and directly follow it, so the
                // first row at the same or a shallower level ends the subtree.
                if (currentNode.level > node.level) {
                    fileNodes.remove(i); // 移除不递增i,因为移除后后面的元素会前移
                    removedCount++;
                } else {
                    break; // 遇到同级或更高层级节点时停止
                }
            }
    
            node.isExpanded = false;
            if (removedCount > 0) {
                notifyItemRangeRemoved(startRemoveIndex, removedCount);
            }
            // Re-binds the folder row so its captured isExpanded matches the new state.
            notifyItemChanged(position);
        }
    
        private void expandDirectory(int position, FileNode node) {
            // Null for an unreadable folder; it is treated like an empty one and gets the
            // placeholder row.
            File[] children = node.file.listFiles();
            if (children != null && children.length > 0) {
                // 分离文件夹和文件
                List<File> folders = new ArrayList<>();
                List<File> files = new ArrayList<>();
                for (File file : children) {
                    if (file.isDirectory()) {
                        folders.add(file);
                    } else {
                        files.add(file);
                    }
                }
    
                // 使用全局排序条件
                Comparator<File> comparator = sortComparator != null ? 
                    sortComparator : (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName());
    
                Collections.sort(folders, comparator);
                Collections.sort(files, comparator);
    
                List<FileNode> childNodes = new ArrayList<>();
                for (File f : folders) {
                    childNodes.add(new FileNode(f, false, node.level + 1));
                }
                for (File f : files) {
                    childNodes.add(new FileNode(f, false, node.level + 1));
                }
    
                // Inserts right after the parent so the subtree stays contiguous for
                // collapseDirectory.
                fileNodes.addAll(position + 1, childNodes);
                node.isExpanded = true;
                notifyItemRangeInserted(position + 1, childNodes.size());
            } else {
                // The placeholder is a child path of the folder, so it is indented one level
                // deeper and its parent is the folder itself.
                FileNode childNode = new FileNode(new File(node.file, "没有文件"), false, node.level + 1);
                fileNodes.add(position + 1, childNode);
                node.isExpanded = true;
                notifyItemInserted(position + 1);
            }
            // Re-binds the parent row so its click handlers read the new expanded state.
            notifyItemChanged(position);
        }
    }

    private static class FileAwzxViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the icon and text views so binding does not have to search the row's view tree.
         */
        final ImageView iconView;
        final TextView textView;

        FileAwzxViewHolder(@NonNull View itemView, ImageView iconView, TextView textView) {
            super(itemView);
            this.iconView = iconView;
            this.textView = textView;
        }
    }

    // 添加点击事件处理
    private void notifyItemClick(File file, boolean isFolder, boolean isExpanded, boolean isEmpty) {
        // Listener exceptions are caught and printed so a failing callback cannot stop the expand
        // or collapse that came before it.
        if (clickListener != null) {
            try {
                clickListener.onItemClick(file, isFolder, isExpanded, isEmpty);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshData() {
        // With no rows yet, the external storage root is used as the directory.
        if (fileNodes.isEmpty()) {
            refreshData(Environment.getExternalStorageDirectory());
        } else {
            // The parent of the first top-level row is the shown directory, including for the
            // placeholder, which is built as a child of that directory.
            File currentPath = fileNodes.get(0).file.getParentFile();
            refreshData(currentPath);
        }
    }

    private void refreshData(File directory) {
        // Clears all rows, including expanded subtrees, before relisting, so nothing from the old
        // view survives.
        fileNodes.clear();
        File[] roots = directory.listFiles();
        // An unreadable or empty directory shows a single level-0 placeholder and reports the
        // directory as empty.
        if(roots == null || roots.length == 0){
            FileNode rootNode = new FileNode( new File(directory,"没有文件"), false, 0);
            fileNodes.add(rootNode);
            notifyItemClick( directory, true, false, true);
        }else{
        
            List<File> folders = new ArrayList<>();
            List<File> files = new ArrayList<>();
            for (File file : roots) {
                if (file.isDirectory()) {
                    folders.add(file);
                } else {
                    files.add(file);
                }
            }
        
            // 应用全局排序条件
            Comparator<File> comparator = sortComparator != null ? 
                sortComparator : (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName());
        
            Collections.sort(folders, comparator);
            Collections.sort(files, comparator);
            for (File folder : folders) {
                FileNode rootNode = new FileNode( folder, false, 0);
                fileNodes.add(rootNode);
            }
            for (File file : files) {
                FileNode rootNode = new FileNode(file, false, 0);
                fileNodes.add(rootNode);
            }
            // Reports the loaded directory as a non-expanded folder with entries.
            notifyItemClick( directory, true, false, false);
        }
        // Full re-render, because both the row count and the contents may have changed completely.
        treeAdapter.notifyDataSetChanged();
    }

    private float dp(float value) {
        // Converts dp to pixels using the screen density; example: 25 dp at density 2.0 gives 50
        // px, which callers truncate with an int cast.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics());
    }
    
}
