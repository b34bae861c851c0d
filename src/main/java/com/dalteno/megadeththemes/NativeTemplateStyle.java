package com.dalteno.megadeththemes;

/**
 * Look of a TemplateView. Built with its Builder; with no options set the template keeps its own
 * look.
 */
class NativeTemplateStyle {

    static class Builder {
        NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
