package com.hp.systinet.configuration.db;
