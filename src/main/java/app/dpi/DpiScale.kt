package app.dpi

/** Where an image is found: one file, or files for several screen densities. */
interface DpiScale
