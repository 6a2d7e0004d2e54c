import React, {useEffect} from 'react';
import {AppRegistry, BackHandler, DeviceEventEmitter, requireNativeComponent} from 'react-native';

const ReactWebView = requireNativeComponent('ReactWebViewManager');

// the portal's base URL, as in ReactWebViewManager
const PORTAL_URL = 'https://www.owner-portal.example';

function TelneVan() {
  useEffect(() => {
    const subscription = DeviceEventEmitter.addListener('AndroidWebPayResult', json => {
      // code 5: back with no history left, so JS quits
      if (JSON.parse(json).code === 5) {
        BackHandler.exitApp();
      }
    });
    return () => subscription.remove();
  }, []);
  return <ReactWebView style={{flex: 1}} url={PORTAL_URL} />;
}

AppRegistry.registerComponent('TelneVan', () => TelneVan);
