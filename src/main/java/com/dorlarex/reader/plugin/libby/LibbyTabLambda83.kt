package com.dorlarex.reader.plugin.libby
