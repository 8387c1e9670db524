package com.quaririo.masteranburungkacer;

final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
