package ge.devtool.app.storage

/** Which build of the app is running. */
object AppFlavor {
    /** True for a dev build, started with the system property `app.flavor` set to `dev`. */
    val isDev: Boolean get() = System.getProperty("app.flavor") == "dev"
}
