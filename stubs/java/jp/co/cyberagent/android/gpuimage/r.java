/* Replacement for GPUImage 1.x's GPUImageFilterGroup (r): a list of l filters that a node draws one after another. */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class r extends l {
    private final List<l> _filters = new ArrayList<l>();
    private List<l> _mergedFilters = new ArrayList<l>();

    void addFilter(l filter) {
        _filters.add(filter);
    }

    public List<l> getMergedFilters() {
        return _mergedFilters;
    }

    public void updateMergedFilters() {
        _mergedFilters = new ArrayList<l>();
        for (l filter : _filters) {
            if (filter instanceof r) {
                ((r) filter).updateMergedFilters();
                _mergedFilters.addAll(((r) filter).getMergedFilters());
            } else {
                _mergedFilters.add(filter);
            }
        }
    }
}
