/* Replacement for GPUImage 1.x's GPUImageFilterGroup: a list of GPUImageFilters that a node draws one after another. */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> _filters = new ArrayList<GPUImageFilter>();
    private List<GPUImageFilter> _mergedFilters = new ArrayList<GPUImageFilter>();

    void addFilter(GPUImageFilter filter) {
        // Unlike GPUImage 1.x, this neither skips null nor calls updateMergedFilters, so
        // getMergedFilters reflects an added filter only after updateMergedFilters runs.
        _filters.add(filter);
    }

    public List<GPUImageFilter> getMergedFilters() {
        return _mergedFilters;
    }

    public void updateMergedFilters() {
        _mergedFilters = new ArrayList<GPUImageFilter>();
        for (GPUImageFilter filter : _filters) {
            if (filter instanceof GPUImageFilterGroup) {
                ((GPUImageFilterGroup) filter).updateMergedFilters();
                _mergedFilters.addAll(((GPUImageFilterGroup) filter).getMergedFilters());
            } else {
                _mergedFilters.add(filter);
            }
        }
    }
}
