/* Stand-in for the app's native libraries (myspinnative, CMTSmartData, mapsafe, EML): an empty shared library, so that System.loadLibrary succeeds on the JVM. */
